package pt.dravalor.transporlis2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static pt.dravalor.transporlis2.TimetableTestSupport.*;

import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HorariosActivityTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startServer();
        track();
    }

    private HorariosActivity open(Intent i) throws Exception {
        HorariosActivity a = start(HorariosActivity.class, i);
        settle();
        return a;
    }

    /** The extras MainActivity's mode buttons send. */
    private HorariosActivity open(int codOp, int tipo) throws Exception {
        return open(new Intent().putExtra("codOp", codOp).putExtra("tipo", tipo));
    }

    private static RecyclerView list(HorariosActivity a) {
        return a.findViewById(R.id.rvLinhas);
    }

    private static void select(TabLayout t, int pos) throws Exception {
        t.getTabAt(pos).select();
        settle();
    }

    private static void selectOp(HorariosActivity a, String name) throws Exception {
        TabLayout t = a.findViewById(R.id.tabsOps);
        for (int i = 0; i < t.getTabCount(); i++)
            if (name.contentEquals(t.getTabAt(i).getText())) select(t, i);
    }

    private static void type(HorariosActivity a, String s) {
        ((AutoCompleteTextView) a.findViewById(R.id.et_pesquisas)).setText(s);
    }

    private static HashSet<String> set(List<String> l) {
        return new HashSet<>(l);
    }

    @Test
    public void j1ModeButtonsAndTabsShowTheLinesOfEachMode() throws Exception {
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        m.btImageModoClicked(m.findViewById(R.id.bt_Electricos));
        HorariosActivity a = open(next(m));
        TabLayout tabs = a.findViewById(R.id.tabs);
        assertEquals(3, tabs.getSelectedTabPosition());
        assertEquals(set(Arrays.asList("15E", "28E")), set(texts(list(a), R.id.tvNcarr0)));
        assertEquals(set(Arrays.asList(a.getString(R.string.electricos))), set(texts(list(a), R.id.tv_Modo)));
        select(tabs, 5);
        assertEquals(8, list(a).getAdapter().getItemCount());
        assertEquals(set(Arrays.asList("2")), set(texts(list(a), R.id.tvCodOp)));
        list(a).getChildAt(0).performClick();
        Intent c = next(a);
        assertEquals(HorariosCarreiraActivity.class.getName(), c.getComponent().getClassName());
        assertEquals(2, c.getIntExtra("codOp", 0));
        assertEquals(201, c.getIntExtra("codCarr", 0));
        assertEquals(2, c.getIntExtra("modo", 0));

        m.NavGo(m.findViewById(R.id.btNavHorarios));
        HorariosActivity all = open(next(m));
        assertEquals(1, ((TabLayout) all.findViewById(R.id.tabs)).getSelectedTabPosition());
        assertEquals(set(Arrays.asList("1", "2", "3", "4", "11", "13", "0")), set(texts(list(all), R.id.tvCodOp)));
    }

    @Test
    public void j2OperatorTabNarrowsTheModeToThatOperator() throws Exception {
        HorariosActivity a = open(-1, 1);
        int buses = list(a).getAdapter().getItemCount();
        selectOp(a, "TST");
        assertEquals(set(Arrays.asList("11")), set(texts(list(a), R.id.tvCodOp)));
        selectOp(a, "Carris");
        assertEquals(set(Arrays.asList("728", "736", "744")), set(texts(list(a), R.id.tvNcarr0)));
        selectOp(a, a.getString(R.string.todos));
        assertEquals(buses, list(a).getAdapter().getItemCount());
    }

    @Test
    public void j3NameSearchSuggestsLinesOfTheTabAndOpensTheChosenOne() throws Exception {
        HorariosActivity a = open(-2, 0);
        AutoSuggestLinesAdapter s = a.autoSuggestLinesAdapter;
        type(a, "Azul");
        idle(() -> s.getCount() > 0 && s.getItem(0).Name.contains("Azul"));
        type(a, "Sodré");
        idle(() -> s.getCount() > 0 && s.getItem(0).Name.contains("Sodré"));
        settle();
        for (int i = 0; i < s.getCount(); i++) assertEquals(2, s.getItem(i).CodOp);
        assertEquals(2, s.getCount());
        AutoCompleteTextView et = a.findViewById(R.id.et_pesquisas);
        et.getOnItemClickListener().onItemClick(null, null, 1, 1);
        Intent c = next(a);
        assertEquals(s.getItem(1).Id, c.getIntExtra("codCarr", 0));
        assertEquals(2, c.getIntExtra("modo", 0));
    }

    @Test
    public void j4SearchButtonFiltersTheShownRows() throws Exception {
        HorariosActivity a = open(-2, 0);
        type(a, "a");
        a.findViewById(R.id.ib_search).performClick();
        assertEquals(8, list(a).getAdapter().getItemCount());
        type(a, "azul");
        a.findViewById(R.id.ib_search).performClick();
        assertEquals(2, texts(list(a), R.id.tvTitulo).size());
        assertTrue(texts(list(a), R.id.tvTitulo).get(0).startsWith("Linha Azul"));
    }

    @Test
    public void j5ClearRestoresTheTabsRows() throws Exception {
        HorariosActivity a = open(-2, 0);
        type(a, "Cais");
        idle(() -> a.autoSuggestLinesAdapter.getCount() > 0);
        a.findViewById(R.id.ib_search).performClick();
        assertEquals(2, list(a).getAdapter().getItemCount());
        a.findViewById(R.id.ib_clearH).performClick();
        settle();
        assertEquals("", text(a, R.id.et_pesquisas));
        assertEquals(View.GONE, a.findViewById(R.id.ib_clearH).getVisibility());
        assertEquals(set(Arrays.asList("2")), set(texts(list(a), R.id.tvCodOp)));
        assertEquals(8, list(a).getChildCount());
    }

    @Test
    public void j6StarMarksAndUnmarksAFavouriteLine() throws Exception {
        HorariosActivity a = open(1, 2);
        View star = list(a).getChildAt(0).findViewById(R.id.ivLineFav);
        int id = Integer.parseInt(texts(list(a), R.id.tvCodCarr).get(0));
        SqlData db = new SqlData(a);
        star.performClick();
        assertTrue(db.isCarFavorito(id));
        assertEquals("favorita", star.getTag());
        star.performClick();
        assertFalse(db.isCarFavorito(id));
        assertEquals("notfavorita", star.getTag());
        db.close();
    }

    @Test
    public void j7FavouritesTabListsFavouriteLinesAsTheyAreAndOpensThem() throws Exception {
        HorariosActivity a = open(1, 2);
        texts(list(a), R.id.tvTitulo);
        list(a).getChildAt(0).findViewById(R.id.ivLineFav).performClick();
        select(a.findViewById(R.id.tabs), 0);
        assertEquals(Arrays.asList("15E"), texts(list(a), R.id.tvNcarr0));
        assertEquals(a.getString(R.string.electricos), texts(list(a), R.id.tv_Modo).get(0));
        list(a).getChildAt(0).performClick();
        Intent c = next(a);
        assertEquals(2, c.getIntExtra("tipo", 0));
        HorariosCarreiraActivity h = start(HorariosCarreiraActivity.class, c);
        assertEquals(a.getString(R.string.electricos), h.getSupportActionBar().getTitle());
    }

    @Test
    public void j26HelpTipsChainOnceOverTheTabsTheListAndTheFavourites() throws Exception {
        SqlData db = new SqlData(RuntimeEnvironment.getApplication());
        db.UpdPreference("showHelp", 1);
        db.close();
        HorariosActivity a = open(0, 0);
        assertEquals(a.getString(R.string.Help_Horario_BtTabsModos), tip());
        shadowTipDismiss();
        assertEquals(a.getString(R.string.Help_Horario_BtFav), tip());
        shadowTipDismiss();
        assertEquals(a.getString(R.string.Help_Horario_BtTabsFav), tip());
        shadowTipDismiss();
        assertNull(tip());
        open(0, 0);
        assertNull(tip());
    }

    private static void shadowTipDismiss() throws Exception {
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
        settle();
    }

    @Test
    public void urbanosKeepBusesAndOtherModesButNotTramsInListsAndFavourites() throws Exception {
        HorariosActivity a = open(-1, 1);
        a.getLinesResultList(a.lines_col);
        List<String> modes = texts(list(a), R.id.tv_Modo);
        assertFalse(modes.contains(a.getString(R.string.electricos)));
        assertTrue(modes.contains(a.getString(R.string.metro)));
        TabLayout tabs = a.findViewById(R.id.tabs);
        select(tabs, 2);
        texts(list(a), R.id.tv_Modo);
        list(a).getChildAt(0).findViewById(R.id.ivLineFav).performClick();
        select(tabs, 3);
        texts(list(a), R.id.tv_Modo);
        list(a).getChildAt(0).findViewById(R.id.ivLineFav).performClick();
        select(tabs, 2);
        select(tabs, 0);
        assertEquals(Arrays.asList(a.getString(R.string.autocarros)), texts(list(a), R.id.tv_Modo));
        select(tabs, 1);
        select(tabs, 0);
        assertEquals(2, texts(list(a), R.id.tv_Modo).size());
    }

    @Test
    public void lineModeNumberAndNameRules() {
        Line l = new Line();
        String[][] cases = {
                {"1", "728 - Restelo - Gare do Oriente", "1", "728", "Restelo - Gare do Oriente", "false"},
                {"1", "28E - Martim Moniz - Prazeres", "1", "28E", "Martim Moniz - Prazeres", "true"},
                {"11", "124 - Cacilhas - Costa", "1", "124", "Cacilhas - Costa", "false"},
                {"11", "Sem número", "1", "", "Sem número", "false"},
                {"2", "Linha Verde (Campo Grande - Cais do Sodré)", "2", "", "Linha Verde (Campo Grande - Cais do Sodré)", "false"},
                {"13", "Roma-Areeiro - Setúbal", "3", "", "Roma-Areeiro - Setúbal", "false"},
                {"99", "Aeroporto de Lisboa - Partidas", "5", "", "Aeroporto de Lisboa - Partidas", "false"},
                {"0", "Aeroporto de Lisboa - Chegadas", "0", "", "Aeroporto de Lisboa - Chegadas", "false"},
                {"-2", "x", "0", "", "x", "false"}};
        for (String[] c : cases) {
            l.CodOp = Integer.parseInt(c[0]);
            l.Name = c[1];
            assertEquals(c[1], c[2], l.getModo());
            assertEquals(c[1], c[3], l.getCarrNum());
            assertEquals(c[1], c[4], l.getCarrNome());
            assertEquals(c[1], Boolean.parseBoolean(c[5]), l.isElectrico());
        }
    }
}
