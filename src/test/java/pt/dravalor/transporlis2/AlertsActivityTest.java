/*
 * Drives the alerts list against the local API server. The drawer items and the shortcut button
 * open the list with a type, each list shows that type's rows, and a tap starts the matching
 * detail screen with the row's id and type and any location passed in. Other tests cover a type
 * with no items, the title and date formatting of Alert, and a list whose load finishes after the
 * screen was paused and restarted. Each wait idles the paused main looper until its condition
 * holds, for up to ten seconds.
 */
package pt.dravalor.transporlis2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AlertsActivityTest {

    @Before
    public void setUp() throws Exception {
        // Started before each test so the app's requests reach the local server.
        AppTestSupport.startServer();
    }

    /**
     * Starts the list from the given intent and returns once the recycler has laid out its first
     * row.
     */
    private static AlertsActivity list(Intent i) throws Exception {
        AlertsActivity a = Robolectric.buildActivity(AlertsActivity.class, i).setup().get();
        RecyclerView rv = a.findViewById(R.id.lv_alerts);
        AppTestSupport.idleMainUntil(() -> rv.getChildCount() > 0, 10_000);
        return a;
    }

    /**
     * Joins the texts of the first row's type, title, date and place views, each followed by '|'.
     */
    private static String row0(AlertsActivity a) {
        RecyclerView rv = a.findViewById(R.id.lv_alerts);
        StringBuilder sb = new StringBuilder();
        for (int id : new int[]{R.id.tvTipo, R.id.tv_EventTitulo, R.id.tv_EventData, R.id.tv_EventLocal})
            sb.append(((TextView) rv.getChildAt(0).findViewById(id)).getText()).append('|');
        return sb.toString();
    }

    @Test
    public void drawerAndShortcutListOneTypeEachAndATapOpensItsDetail() throws Exception {
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        Menu menu = ((NavigationView) m.findViewById(R.id.nav_view)).getMenu();
        // The events item only becomes visible after the drawer has finished its setup, so the
        // loop waits for it first.
        AppTestSupport.idleMainUntil(() -> menu.findItem(R.id.nav_eventos).isVisible(), 10_000);
        int[] items = {R.id.nav_alertas, R.id.nav_news, R.id.nav_eventos};
        String[] titles = {"Alertas", "Notícias", "Eventos"};
        String[] rows = {"Alerta|Carris: 28E com percurso alterado|", "NOTÍCIA|Novos horários da Linha de Cascais|",
                "Evento|Arraial de Alfama|"};
        Class<?>[] details = {AlertsDetailActivity.class, NewsDetailActivity.class, EventosDetailActivity.class};
        // The expected id and type of each list's first row, in drawer order.
        int[] ids = {528, 31, 41};
        String[] tipos = {"Perturbação", "Notícia", "Evento"};
        for (int k = 0; k < 3; k++) {
            menu.performIdentifierAction(items[k], 0);
            Intent i = shadowOf(m).getNextStartedActivity();
            // Drawer position k opens the list with tipoId k + 1: alerts "1", news "2", events
            // "3".
            assertEquals(String.valueOf(k + 1), i.getStringExtra("tipoId"));
            AlertsActivity a = list(i);
            assertEquals(titles[k], a.getTitle().toString());
            // Only the type and title, up to the second '|', are compared.
            assertEquals(rows[k], row0(a).substring(0, rows[k].length()));
            ((RecyclerView) a.findViewById(R.id.lv_alerts)).getChildAt(0).performClick();
            Intent d = shadowOf(a).getNextStartedActivity();
            assertEquals(details[k].getName(), d.getComponent().getClassName());
            assertEquals(ids[k], d.getIntExtra("id", 0));
            assertEquals(tipos[k], d.getStringExtra("tipo"));
            // With no location in the list's intent, none is handed on to the detail.
            assertFalse(d.hasExtra("lat"));
        }
        m.findViewById(R.id.ibAlertas).performClick();
        Intent e = shadowOf(m).getNextStartedActivity();
        assertEquals(AlertsActivity.class.getName(), e.getComponent().getClassName());
        // The shortcut button opens the events list, tipoId "3".
        assertEquals("3", e.getStringExtra("tipoId"));
    }

    @Test
    public void locationIsHandedOnAndWithoutATypeTheListShowsEvents() throws Exception {
        // No tipoId is given, only a location and an address name.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), AlertsActivity.class)
                .putExtra("lat", 38.72).putExtra("lon", -9.14).putExtra("morada", "Casa");
        AlertsActivity a = list(i);
        // Without a tipoId the list shows events, titled "Eventos".
        assertEquals("Eventos", a.getTitle().toString());
        ((RecyclerView) a.findViewById(R.id.lv_alerts)).getChildAt(0).performClick();
        Intent d = shadowOf(a).getNextStartedActivity();
        assertEquals(EventosDetailActivity.class.getName(), d.getComponent().getClassName());
        assertEquals(38.72, d.getDoubleExtra("lat", 0), 1e-9);
        assertEquals(-9.14, d.getDoubleExtra("lon", 0), 1e-9);
        assertEquals("Casa", d.getStringExtra("morada"));
    }

    @Test
    public void aTypeWithNoItemsShowsNoResults() throws Exception {
        AlertsActivity a = Robolectric.buildActivity(AlertsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AlertsActivity.class).putExtra("tipoId", "9")).setup().get();
        // Waits for the toast instead of a row, because type 9 has no items and no adapter is ever
        // set.
        AppTestSupport.idleMainUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10_000);
        assertEquals("Sem resultados", ShadowToast.getTextOfLatestToast());
        assertNull(((RecyclerView) a.findViewById(R.id.lv_alerts)).getAdapter());
    }

    @Test
    public void alertTitleTakesItsSourceAndADateWithOneSpaceTakesTwoLines() {
        Alert a = new Alert();
        a.TipoId = 1;
        a.Fonte = "CML";
        a.Titulo = "Obras";
        // With TipoId 1 and a source, the title is prefixed with the source and a colon.
        assertEquals("CML: Obras", a.getTitulo());
        a.Titulo = "Obras da cml";
        // A title that already holds the source, here in lower case, gets no prefix.
        assertEquals("Obras da cml", a.getTitulo());
        a.Titulo = "Obras";
        a.TipoId = 3;
        // TipoId 3, and TipoId 2 with an empty source, keep the plain title.
        assertEquals("Obras", a.getTitulo());
        a.TipoId = 2;
        a.Fonte = "";
        assertEquals("Obras", a.getTitulo());

        String nl = System.getProperty("line.separator");
        a.DataIni = "15-01-2024 08:00";
        a.DataFim = "20-01-2024 20:00";
        // A date with exactly one space gets the line separator in place of that space, which puts
        // day and time on two lines.
        assertEquals("15-01-2024" + nl + "08:00", a.getDataIni());
        assertEquals("20-01-2024" + nl + "20:00", a.getDataFim());
        a.DataIni = "15-01-2024";
        a.DataFim = "de 15 a 20";
        // With no space, or with several, the text stays as it is.
        assertEquals("15-01-2024", a.getDataIni());
        assertEquals("de 15 a 20", a.getDataFim());
    }

    @Test
    public void leavingWhileTheListLoadsAndReturningShowsIt() throws Exception {
        ActivityController<AlertsActivity> c = Robolectric.buildActivity(AlertsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AlertsActivity.class).putExtra("tipoId", "1")).create().start().resume();
        // The screen is paused, stopped and restarted before the load's answer is handled.
        c.pause().stop().restart().resume();
        RecyclerView rv = c.get().findViewById(R.id.lv_alerts);
        AppTestSupport.idleMainUntil(() -> rv.getAdapter() != null, 10_000);
        // Once the adapter is set, the progress bar must be hidden and the list must not be empty.
        assertEquals(View.GONE, c.get().findViewById(R.id.pbar).getVisibility());
        assertFalse(rv.getAdapter().getItemCount() == 0);
    }
}
