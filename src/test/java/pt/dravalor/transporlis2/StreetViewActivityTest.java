/*
 * Robolectric tests of StreetViewActivity. Opened from the street view button on the main map or
 * the stops map, it must show the tapped marker's position. Its Up intent must lead back to the
 * screen named by the caller's parentAct extra, or to Route2Activity when there is none.
 */
package pt.dravalor.transporlis2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class StreetViewActivityTest {

    /**
     * setup() runs create, start and resume. Idling the main looper afterwards lets the tasks
     * posted during them run before a test reads the panorama.
     */
    private static StreetViewActivity open(Intent i) {
        StreetViewActivity a = Robolectric.buildActivity(StreetViewActivity.class, i).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return a;
    }

    private static String up(StreetViewActivity a) {
        Intent up = a.getSupportParentActivityIntent();
        // Up must reuse the parent already on the back stack rather than stack a new copy, so both
        // flags are required. The short class name is relative to the package, for example
        // ".MainActivity".
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, up.getFlags());
        return up.getComponent().getShortClassName();
    }

    @Test
    public void s1_showsTheTappedPlaceAndGoesUpToTheMainScreen() throws Exception {
        AppTestSupport.startServer();
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A Marker built straight from options stands for a tap at these coordinates, and the
        // street view button then hands that position on.
        m.onMarkerClick(new Marker(new MarkerOptions().position(new LatLng(38.7139, -9.1388)), new ArrayList<>()));
        m.findViewById(R.id.bt_streetview).performClick();
        Intent i = shadowOf(m).getNextStartedActivity();
        StreetViewActivity a = open(i);
        // Reads the fragment's private panorama field and its posicao through reflection. A delta
        // of 0 asserts that the coordinates arrive unchanged.
        Object panorama = Route2ActivityTest.field(a.getSupportFragmentManager().findFragmentById(R.id.streetviewpanorama), "panorama");
        LatLng pos = Route2ActivityTest.field(panorama, "posicao");
        assertEquals(38.7139, pos.latitude, 0);
        assertEquals(-9.1388, pos.longitude, 0);
        assertEquals(".MainActivity", up(a));

        StopsActivity s = Robolectric.buildActivity(StopsActivity.class).setup().get();
        s.onMarkerClick(new Marker(new MarkerOptions().position(new LatLng(38.7139, -9.1388)).snippet(""), new ArrayList<>()));
        s.findViewById(R.id.bt_streetview).performClick();
        assertEquals(".StopsActivity", up(open(shadowOf(s).getNextStartedActivity())));
    }

    @Test
    public void upGoesToTheScreenNamedByTheCaller() {
        String[][] pais = {{"HorariosCarreiraAct", ".HorariosCarreiraActivity"}, {"PercursoCarreiraAct", ".PercursoCarreiraActivity"},
                {"EventosDetailAct", ".EventosDetailActivity"}, {"HorariosParagemAct", ".HorariosParagemActivity"},
                {"AlertsDetailAct", ".AlertsDetailActivity"}, {"StopsAct", ".StopsActivity"}, {"MainAct", ".MainActivity"}, {null, ".Route2Activity"}};
        for (String[] p : pais) {
            // Each pass builds a new Intent, because putExtra changes it in place and a parentAct
            // left from an earlier row would spoil the last row, which has no extra.
            Intent i = new Intent(RuntimeEnvironment.getApplication(), StreetViewActivity.class).putExtra("lat1", 38.7).putExtra("lon1", -9.1);
            assertEquals(p[1], up(open(p[0] == null ? i : i.putExtra("parentAct", p[0]))));
        }
    }
}
