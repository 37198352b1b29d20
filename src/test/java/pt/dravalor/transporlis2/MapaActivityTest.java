/*
 * Robolectric tests that drive the search screen into the map picker and follow the picked point
 * back. The platform geocoder is shadowed, so an address lookup returns a fixed Lisbon address
 * built from whatever street the test last set. Each test opens PesquisasActivity with an intent
 * from PesquisasActivityTest's helpers and taps its map button. pick() then starts the map screen,
 * taps a point, runs the address service that the tap started by hand, and drains the main looper
 * so the answer reaches the screen. One test follows the result into the save panel; the other
 * checks the planner intent for trip types 6, 7 and 8.
 */
package pt.dravalor.transporlis2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapaActivityTest.GeocoderLisboa.class)
public class MapaActivityTest {
    /** The platform's geocoder, answering one street in Lisbon for any point. */
    @Implements(Geocoder.class)
    public static class GeocoderLisboa {
        /**
         * Static, so it is shared by every shadow instance. pick() sets it just before the lookup
         * runs, and the next answer uses that street.
         */
        static String rua;

        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) {
            // The point and max are ignored, and one address is returned each time. Its two lines
            // show on screen joined with ", ": "Rua Augusta 24" and "1100-053 Lisboa" give "Rua
            // Augusta 24, 1100-053 Lisboa".
            Address a = new Address(Locale.getDefault());
            a.setAddressLine(0, rua);
            a.setAddressLine(1, "1100-053 Lisboa");
            return Collections.singletonList(a);
        }
    }

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Used only for its intent builders fromMain and fromRoute1 and for its field(p) accessor on
     * the search screen.
     */
    final PesquisasActivityTest pesq = new PesquisasActivityTest();

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startServer();
    }

    /** Opens the map from the search screen's map button, as the user does. */
    ShadowActivity.IntentForResult mapButton(PesquisasActivity p) {
        p.findViewById(R.id.ib_mapa).performClick();
        // Pops the launch that the click recorded through startActivityForResult. The caller later
        // uses its intent to hand the result back.
        return shadowOf(p).getNextStartedActivityForResult();
    }

    /** Taps the map and lets the address lookup answer with the platform's geocoder. */
    MapaActivity pick(Intent i, double lat, double lon, String street) {
        MapaActivity m = Robolectric.buildActivity(MapaActivity.class, i).setup().get();
        // Runs the work posted while the screen started, so the map is ready before it is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        m.onMapClick(new LatLng(lat, lon));
        // The tap is expected to have queued the address service. The test takes its intent from
        // the application's record instead of letting a service run.
        Intent svc = shadowOf(app).getNextStartedService();
        // Must be set before onHandleIntent, because the shadow reads it during the lookup.
        GeocoderLisboa.rua = street;
        // onHandleIntent is called on this thread, so the lookup finishes before the next line.
        Robolectric.buildIntentService(FetchAddressIntentService.class, svc).create().get().onHandleIntent(svc);
        // Delivers the reply that the service posted back, so tvMorada is filled before the screen
        // is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return m;
    }

    @Test
    public void p8APointPickedOnTheMapBecomesHomeWithItsAddress() throws Exception {
        PesquisasActivity p = Robolectric.buildActivity(PesquisasActivity.class, pesq.fromMain(1)).setup().get();
        ShadowActivity.IntentForResult asked = mapButton(p);
        assertEquals(MapaActivity.class.getName(), asked.intent.getComponent().getClassName());
        MapaActivity m = pick(asked.intent, 38.7103, -9.1372, "Rua Augusta 24");
        assertEquals("Rua Augusta 24, 1100-053 Lisboa", ((TextView) m.findViewById(R.id.tvMorada)).getText().toString());
        m.findViewById(R.id.btEscolher).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(m).getResultCode());
        // Hands the map's result code and intent to the search screen as if the launch at 80 had
        // returned.
        shadowOf(p).receiveResult(asked.intent, shadowOf(m).getResultCode(), shadowOf(m).getResultIntent());
        assertEquals(View.VISIBLE, p.findViewById(R.id.cl_SavePanel).getVisibility());
        assertEquals("Rua Augusta 24, 1100-053 Lisboa", pesq.field(p).getText().toString());
        ((EditText) p.findViewById(R.id.edNomePnt)).setText("Casa");
        p.findViewById(R.id.btSave).performClick();
        // Saving with the name "Casa" ends the search screen with tipo 1, the point's latitude,
        // its address and the favourite name.
        Intent r = shadowOf(p).getResultIntent();
        assertEquals(1, r.getIntExtra("tipo", 0));
        assertEquals(38.7103, r.getDoubleExtra("lat1", 0), 1e-6);
        assertEquals("Rua Augusta 24, 1100-053 Lisboa", r.getStringExtra("morada1"));
        assertEquals("Casa", r.getStringExtra("nomeFav"));
    }

    @Test
    public void forATripThePickedPointOpensThePlannerAtTheRightEnd() throws Exception {
        // tipo 6: from my position to the point; 7: the point is the new origin; 8: the new destination
        String[][] ends = {{"6", "Praça Dom Pedro IV", "Rua Augusta 24, 1100-053 Lisboa"},
                {"7", "Rua Augusta 24, 1100-053 Lisboa", "Mosteiro dos Jerónimos"},
                {"8", "Mosteiro dos Jerónimos", "Rua Augusta 24, 1100-053 Lisboa"}};
        // Each trip type gets a fresh search screen: type 6 is opened from the main screen, and
        // types 7 and 8 from the route screen.
        for (String[] e : ends) {
            int tipo = Integer.parseInt(e[0]);
            PesquisasActivity p = Robolectric.buildActivity(PesquisasActivity.class,
                    tipo == 6 ? pesq.fromMain(6) : pesq.fromRoute1(tipo)).setup().get();
            p.findViewById(R.id.ib_mapa).performClick();
            MapaActivity m = pick(shadowOf(p).getNextStartedActivity(), 38.7103, -9.1372, "Rua Augusta 24");
            m.findViewById(R.id.btEscolher).performClick();
            // For trip types, choosing starts the planner instead of setting a result. That intent
            // carries the same tipo back.
            Intent r = shadowOf(m).getNextStartedActivity();
            assertEquals(tipo, r.getIntExtra("tipo", 0));
            // The planner built from that intent must show e[1] as origin and e[2] as destination.
            Route1Activity route = Robolectric.buildActivity(Route1Activity.class, r).setup().get();
            assertEquals(e[1], ((TextView) route.findViewById(R.id.et_partida)).getText().toString());
            assertEquals(e[2], ((TextView) route.findViewById(R.id.et_chegada)).getText().toString());
        }
    }
}
