/*
 * Exercises HorariosActivity, the list of lines reached from MainActivity's mode buttons and
 * bottom bar, under Robolectric with TimetableTestSupport's helpers. track runs before each test
 * and cancelSearches after it, while start, next, texts, settle and idle drive and read the
 * screens. The tests cover the mode and operator tabs, name suggestions and the search button,
 * favourite stars and the favourites tab, the help tips, Line's rules for splitting names, and a
 * late answer from an earlier tab. The private helpers below wrap reading the list's laid-out rows
 * and selecting tabs, so each test describes its steps by name.
 */
package pt.dravalor.transporlis2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pt.dravalor.transporlis2.TimetableTestSupport.*;

import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class HorariosActivityTest {

    @Before
    public void setUp() throws Exception {
        track();
    }

    @After
    public void tearDown() {
        cancelSearches();
    }

    /** With the extras MainActivity's mode buttons send. */
    private static HorariosActivity open(int codOp, int tipo) throws Exception {
        return start(HorariosActivity.class, new Intent().putExtra("codOp", codOp).putExtra("tipo", tipo));
    }

    private static RecyclerView list(HorariosActivity a) {
        return a.findViewById(R.id.rvLinhas);
    }

    private static View row(HorariosActivity a, int i) {
        // The result of texts is dropped. It is called so that the row is taken with getChildAt
        // only after that helper has run over the list.
        texts(list(a), R.id.tvTitulo);
        return list(a).getChildAt(i);
    }

    private static Set<String> shown(HorariosActivity a, int id) {
        // A set ignores row order and repeats, so the assertions compare which values show, not
        // how many times.
        return new HashSet<>(texts(list(a), id));
    }

    private static Set<String> set(String... s) {
        return new HashSet<>(Arrays.asList(s));
    }

    private static void tab(HorariosActivity a, int tabs, String name) throws Exception {
        TabLayout t = a.findViewById(tabs);
        // Selects each tab whose text equals name, using contentEquals against the CharSequence
        // the tab holds. If no tab matches, nothing is selected and settle still runs.
        for (int i = 0; i < t.getTabCount(); i++) if (name.contentEquals(t.getTabAt(i).getText())) t.getTabAt(i).select();
        settle();
    }

    private static void tab(HorariosActivity a, int pos) throws Exception {
        ((TabLayout) a.findViewById(R.id.tabs)).getTabAt(pos).select();
        settle();
    }

    private static void type(HorariosActivity a, String s) {
        ((AutoCompleteTextView) a.findViewById(R.id.et_pesquisas)).setText(s);
    }

    @Test
    public void j1ModeButtonsBottomBarAndTabsShowEachModesLines() throws Exception {
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        m.btImageModoClicked(m.findViewById(R.id.bt_Electricos));
        HorariosActivity a = start(HorariosActivity.class, next(m));
        assertEquals(3, ((TabLayout) a.findViewById(R.id.tabs)).getSelectedTabPosition());
        assertEquals(set("15E", "28E"), shown(a, R.id.tvNcarr0));
        assertEquals(set(a.getString(R.string.electricos)), shown(a, R.id.tv_Modo));
        // Tab 5 holds eight lines, all with operator 2. Its first row opens
        // HorariosCarreiraActivity with codOp 2, codCarr 201 and modo 2.
        tab(a, 5);
        assertEquals(8, list(a).getAdapter().getItemCount());
        assertEquals(set("2"), shown(a, R.id.tvCodOp));
        row(a, 0).performClick();
        Intent c = next(a);
        assertEquals(HorariosCarreiraActivity.class.getName(), c.getComponent().getClassName());
        assertEquals(Arrays.asList(2, 201, 2), Arrays.asList(c.getIntExtra("codOp", 0), c.getIntExtra("codCarr", 0), c.getIntExtra("modo", 0)));

        // The bottom bar's timetable button opens tab 1 with lines from operators 0, 1, 2, 3, 4,
        // 11 and 13.
        m.NavGo(m.findViewById(R.id.btNavHorarios));
        HorariosActivity all = start(HorariosActivity.class, next(m));
        assertEquals(1, ((TabLayout) all.findViewById(R.id.tabs)).getSelectedTabPosition());
        assertEquals(set("0", "1", "2", "3", "4", "11", "13"), shown(all, R.id.tvCodOp));
    }

    @Test
    public void j2OperatorTabNarrowsTheModeAndTodosRestoresIt() throws Exception {
        HorariosActivity a = open(-1, 1);
        idle(() -> list(a).getAdapter() != null && list(a).getAdapter().getItemCount() > 0);
        int buses = list(a).getAdapter().getItemCount();
        tab(a, R.id.tabsOps, "TST");
        assertEquals(set("11"), shown(a, R.id.tvCodOp));
        tab(a, R.id.tabsOps, "Carris");
        assertEquals(set("728", "736", "744"), shown(a, R.id.tvNcarr0));
        tab(a, R.id.tabsOps, a.getString(R.string.todos));
        assertEquals(buses, list(a).getAdapter().getItemCount());
    }

    @Test
    public void j3NameSearchSuggestsLinesOfTheTabsModeAndOpensTheChosenOne() throws Exception {
        HorariosActivity a = open(-2, 0);
        AutoSuggestLinesAdapter s = a.autoSuggestLinesAdapter;
        type(a, "Azul");
        // Each wait checks the first suggestion's name as well as the count, so the earlier Azul
        // results cannot satisfy the wait for Sodré.
        idle(() -> s.getCount() > 0 && s.getItem(0).Name.contains("Azul"));
        type(a, "Sodré");
        idle(() -> s.getCount() > 0 && s.getItem(0).Name.contains("Sodré"));
        // settle lets any pending suggestion work finish before the two Sodré lines, both of
        // operator 2, are counted.
        settle();
        assertEquals(2, s.getCount());
        assertEquals(Arrays.asList(2, 2), Arrays.asList(s.getItem(0).CodOp, s.getItem(1).CodOp));
        ((AutoCompleteTextView) a.findViewById(R.id.et_pesquisas)).getOnItemClickListener().onItemClick(null, null, 1, 1);
        Intent c = next(a);
        assertEquals(s.getItem(1).Id, c.getIntExtra("codCarr", 0));
        assertEquals(2, c.getIntExtra("modo", 0));
    }

    @Test
    public void j4SearchButtonFiltersTheShownRowsFromTwoLetters() throws Exception {
        HorariosActivity a = open(-2, 0);
        // A single letter leaves all eight rows. The lower-case azul narrows the list to the two
        // Linha Azul directions, so the match ignores case.
        type(a, "a");
        a.findViewById(R.id.ib_search).performClick();
        assertEquals(8, list(a).getAdapter().getItemCount());
        type(a, "azul");
        a.findViewById(R.id.ib_search).performClick();
        assertEquals(set("Linha Azul (Jardim Zoológico - Santa Apolónia)", "Linha Azul (Santa Apolónia - Jardim Zoológico)"),
                shown(a, R.id.tvTitulo));
    }

    @Test
    public void j5ClearAfterASearchRestoresTheTabsRows() throws Exception {
        HorariosActivity a = open(-2, 0);
        type(a, "Cais");
        idle(() -> a.autoSuggestLinesAdapter.getCount() > 0);
        a.findViewById(R.id.ib_search).performClick();
        // Clearing empties the field, hides the clear button, and brings back the eight operator 2
        // rows the tab showed before the search.
        a.findViewById(R.id.ib_clearH).performClick();
        settle();
        assertEquals("", text(a, R.id.et_pesquisas));
        assertEquals(View.GONE, a.findViewById(R.id.ib_clearH).getVisibility());
        assertEquals(8, texts(list(a), R.id.tvCodOp).size());
        assertEquals(set("2"), shown(a, R.id.tvCodOp));
    }

    @Test
    public void j6StarMarksAndUnmarksAFavouriteLine() throws Exception {
        HorariosActivity a = open(1, 2);
        View star = row(a, 0).findViewById(R.id.ivLineFav);
        SqlData db = new SqlData(a);
        star.performClick();
        assertTrue(db.isCarFavorito(515));
        assertEquals("favorita", star.getTag());
        star.performClick();
        assertFalse(db.isCarFavorito(515));
        assertEquals("notfavorita", star.getTag());
        db.close();
    }

    @Test
    public void j7FavouritesTabShowsAFavouriteTramAsATramAndOpensIt() throws Exception {
        HorariosActivity a = open(1, 2);
        // Starring the first tram row makes the favourites tab show 15E with the trams mode label,
        // and opening that row titles the timetable screen with the same mode.
        row(a, 0).findViewById(R.id.ivLineFav).performClick();
        tab(a, 0);
        assertEquals(Arrays.asList("15E"), texts(list(a), R.id.tvNcarr0));
        assertEquals(a.getString(R.string.electricos), texts(list(a), R.id.tv_Modo).get(0));
        row(a, 0).performClick();
        HorariosCarreiraActivity h = start(HorariosCarreiraActivity.class, next(a));
        assertEquals(a.getString(R.string.electricos), h.getSupportActionBar().getTitle());
    }

    @Test
    public void j26HelpTipsChainOnceOverTheTabsTheListAndTheFavourites() throws Exception {
        SqlData db = new SqlData(org.robolectric.RuntimeEnvironment.getApplication());
        // Turning the showHelp preference on before the activity opens makes the tips appear.
        db.UpdPreference("showHelp", 1);
        db.close();
        HorariosActivity a = open(0, 0);
        // The tips must come in this order, each one after the previous popup is dismissed and the
        // looper has settled.
        for (int s : new int[]{R.string.Help_Horario_BtTabsModos, R.string.Help_Horario_BtFav, R.string.Help_Horario_BtTabsFav}) {
            assertEquals(a.getString(s), tip());
            popup().dismiss();
            settle();
        }
        // No tip follows the third, and none shows when the activity is opened again.
        assertNull(tip());
        open(0, 0);
        assertNull(tip());
    }

    @Test
    public void urbanosDropTramsFromServerListsAndFavourites() throws Exception {
        HorariosActivity a = open(-1, 1);
        // When the activity's own lines_col is passed through getLinesResultList again, the shown
        // modes include metro but not trams.
        a.getLinesResultList(a.lines_col);
        Set<String> modes = shown(a, R.id.tv_Modo);
        assertFalse(modes.contains(a.getString(R.string.electricos)));
        assertTrue(modes.contains(a.getString(R.string.metro)));
        // A favourite is starred on tab 2 and another on tab 3. Reached from tab 2, the favourites
        // tab shows only the bus one; reached from tab 1, it shows two rows.
        tab(a, 2);
        row(a, 0).findViewById(R.id.ivLineFav).performClick();
        tab(a, 3);
        row(a, 0).findViewById(R.id.ivLineFav).performClick();
        tab(a, 2);
        tab(a, 0);
        assertEquals(Arrays.asList(a.getString(R.string.autocarros)), texts(list(a), R.id.tv_Modo));
        tab(a, 1);
        tab(a, 0);
        assertEquals(2, texts(list(a), R.id.tv_Modo).size());
    }

    @Test
    public void lineModeNumberAndNameRules() {
        Line l = new Line();
        // Each row gives CodOp, Name, and then the expected getModo, getCarrNum, getCarrNome and
        // isElectrico. In these cases the number before the hyphen is split off for CodOp 1 and
        // 11, and a number ending in E marks a tram. CodOp 13 gives mode 3, 99 gives 5, and 0 or
        // -2 give 0.
        String[][] cases = {
                {"1", "728 - Restelo - Gare do Oriente", "1", "728", "Restelo - Gare do Oriente", "false"},
                {"1", "28E - Martim Moniz - Prazeres", "1", "28E", "Martim Moniz - Prazeres", "true"},
                {"11", "124 - Cacilhas - Costa", "1", "124", "Cacilhas - Costa", "false"},
                {"11", "Sem número", "1", "", "Sem número", "false"},
                {"2", "Linha Verde (Campo Grande - Cais do Sodré)", "2", "", "Linha Verde (Campo Grande - Cais do Sodré)", "false"},
                {"13", "Roma-Areeiro - Setúbal", "3", "", "Roma-Areeiro - Setúbal", "false"},
                {"99", "Aeroporto", "5", "", "Aeroporto", "false"},
                {"0", "Aeroporto", "0", "", "Aeroporto", "false"},
                {"-2", "x", "0", "", "x", "false"}};
        for (String[] c : cases) {
            l.CodOp = Integer.parseInt(c[0]);
            l.Name = c[1];
            List<Object> got = Arrays.asList(l.getModo(), l.getCarrNum(), l.getCarrNome(), String.valueOf(l.isElectrico()));
            // The case's Name is the assertion message, so a failure names the row that broke.
            assertEquals(c[1], Arrays.asList((Object[]) Arrays.copyOfRange(c, 2, 6)), got);
        }
    }

    @Test
    public void aRecycledSuggestionRowShowsAnEmptyStarForALineThatIsNoFavourite() throws Exception {
        HorariosActivity a = open(-2, 0);
        AutoSuggestLinesAdapter s = a.autoSuggestLinesAdapter;
        type(a, "Sodré");
        idle(() -> s.getCount() > 1 && s.getItem(0).Name.contains("Sodré"));
        settle();
        // A bare LinearLayout serves as the parent when getView is called directly.
        LinearLayout parent = new LinearLayout(a);
        View row = s.getView(0, null, parent);
        // The first suggestion is starred, and then its row view is reused for the second,
        // non-favourite line, which must reset the star to the empty star drawable.
        row.findViewById(R.id.ivLineFav).performClick();
        ImageView star = s.getView(1, row, parent).findViewById(R.id.ivLineFav);
        assertEquals(R.drawable.star, shadowOf(star.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void anEarlierTabsLateAnswerDoesNotReplaceTheLinesOfTheTabChosenAfterIt() throws Exception {
        Intent trams = new Intent(RuntimeEnvironment.getApplication(), HorariosActivity.class)
                .putExtra("codOp", 1).putExtra("tipo", 2);
        HorariosActivity[] a = new HorariosActivity[1];
        // The boats' tab is chosen while the trams' answer waits on the main looper, so that answer comes first.
        AppTestSupport.answerHeld(RuntimeEnvironment.getApplication(), "codOp=1&tipo=2",
                () -> a[0] = Robolectric.buildActivity(HorariosActivity.class, trams).create().get());
        ((TabLayout) a[0].findViewById(R.id.tabs)).getTabAt(4).select();
        // Main-looper tasks run until some line numbers show. After each run, the check fails if
        // the trams' 15E has appeared in place of the later tab's lines.
        AppTestSupport.runTasksUntil(() -> shown(a[0], R.id.tvNcarr0).size() > 0,
                () -> assertFalse(shown(a[0], R.id.tvNcarr0).contains("15E")), 10_000);
        settle();
        // Once settled, each row carries the comboio mode label of tab 4.
        assertEquals(set(a[0].getString(R.string.comboio)), shown(a[0], R.id.tv_Modo));
    }
}
