/*
 * Opens the alert detail screen for alert ids the local API server knows, then checks the text
 * fields and what is drawn on the map, with markers and lines read by reflection from the map
 * object's fields. A road restriction shows its own marker and the restrictions layer, and it
 * drives the Street View button. A line alert without coordinates draws the line's route, and an
 * unknown id shows a "Sem resultados" toast. A load interrupted by pause, stop and restart still
 * shows the alert once.
 */
package pt.dravalor.transporlis2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class AlertsDetailActivityTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startServer();
    }

    /** Started as AlertsActivity starts it for a row of TipoId 1. */
    private static AlertsDetailActivity open(int id, String tipo) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), AlertsDetailActivity.class).putExtra("id", id).putExtra("tipo", tipo);
        return Robolectric.buildActivity(AlertsDetailActivity.class, i).setup().get();
    }

    private static List<Marker> markers(Object activity) {
        // Reads the marker list of the activity's mMap object, which may still be null before the
        // map is set up; the last test waits that out.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "mMap"), "marcadores");
    }

    private static int lines(Object activity) {
        // The number of lines drawn on the same map object.
        return ReflectionHelpers.<List<?>>getField(ReflectionHelpers.getField(activity, "mMap"), "linhas").size();
    }

    private static String text(AlertsDetailActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void roadRestrictionWithItsMarkerTheRestrictionsLayerAndStreetView() throws Exception {
        AlertsDetailActivity a = open(9001, "Condicionamento");
        // Waits for at least the alert's own marker and the layer's other restriction.
        AppTestSupport.idleMainUntil(() -> markers(a).size() >= 2, 10_000);
        assertEquals("Corte de faixa na Avenida da Liberdade", text(a, R.id.tv_AlertTitulo));
        assertEquals("Condicionamento", text(a, R.id.tvTipo));
        assertEquals("CML", text(a, R.id.tv_AlertFonte));
        // Only the time is fixed; the date part is checked by its shape alone.
        assertTrue(text(a, R.id.tv_AlertDataIni).matches("\\d\\d-\\d\\d-\\d{4} 22:00"));
        // The alert's own marker comes first, titled with the type and the title joined by a
        // space.
        Marker own = markers(a).get(0);
        assertEquals(38.7195, own.getPosition().latitude, 1e-9);
        assertEquals("Condicionamento Corte de faixa na Avenida da Liberdade", own.getTitle());
        // The layer's other restriction (a point, impact "relevante") gets its own marker; this
        // alert's line and the closed square are drawn as lines.
        Marker other = markers(a).get(1);
        assertTrue(other.getSnippet().startsWith(" com Passeio condicionado e impacto relevante "));
        assertEquals(2, markers(a).size());
        assertEquals(2, lines(a));

        View sv = a.findViewById(R.id.bt_streetview);
        // Clicking the alert's marker shows the Street View button; clicking the button starts
        // StreetViewActivity with lon1 -9.1445 and this screen named as the parent.
        a.onMarkerClick(own);
        assertEquals(View.VISIBLE, sv.getVisibility());
        sv.performClick();
        Intent s = shadowOf(a).getNextStartedActivity();
        assertEquals(StreetViewActivity.class.getName(), s.getComponent().getClassName());
        assertEquals("AlertsDetailAct", s.getStringExtra("parentAct"));
        assertEquals(-9.1445, s.getDoubleExtra("lon1", 0), 1e-9);
        // A click elsewhere on the map hides the button again.
        a.onMapClick(new LatLng(38.7, -9.1));
        assertEquals(View.GONE, sv.getVisibility());
    }

    @Test
    public void lineAlertWithoutCoordinatesDrawsTheLinesRoute() throws Exception {
        // The app asks for the line's trip from now: the test sets its clock to midday.
        TimeZone zone = TimeZone.getDefault();
        // Sets the default time zone so the local time reads 12:00; the old zone is restored in
        // finally because other tests share the JVM default.
        AppTestSupport.clockAt(12, 0);
        try {
            AlertsDetailActivity a = open(528, "Perturbação");
            // The route's six stops become six markers, Martim Moniz first and Prazeres last, and
            // five lines are drawn.
            AppTestSupport.idleMainUntil(() -> markers(a).size() == 6, 10_000);
            assertEquals("28E com percurso alterado", text(a, R.id.tv_AlertTitulo));
            assertEquals("Martim Moniz", markers(a).get(0).getTitle());
            assertEquals("Prazeres", markers(a).get(5).getTitle());
            assertEquals(5, lines(a));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void anAlertTheServerDoesNotKnowShowsNoResults() throws Exception {
        // Id 1 is not known to the server.
        open(1, "Condicionamento");
        AppTestSupport.idleMainUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10_000);
        assertEquals("Sem resultados", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingWhileTheAlertLoadsAndReturningShowsIt() throws Exception {
        ActivityController<AlertsDetailActivity> c = Robolectric.buildActivity(AlertsDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AlertsDetailActivity.class).putExtra("id", 9001)
                        .putExtra("tipo", "Condicionamento")).create().start().resume();
        c.pause().stop().restart().resume();
        AlertsDetailActivity a = c.get();
        // mMap is checked for null first, because the map may not be ready yet when the wait
        // begins.
        AppTestSupport.idleMainUntil(() -> ReflectionHelpers.getField(a, "mMap") != null && markers(a).size() >= 2, 10_000);
        assertEquals("Corte de faixa na Avenida da Liberdade", text(a, R.id.tv_AlertTitulo));
        assertEquals(View.GONE, a.findViewById(R.id.pbar).getVisibility());
        // Restarting must not draw the alert a second time: there are still exactly two markers.
        assertEquals(2, markers(a).size());
    }
}
