/*
 * Opens EventosDetailActivity with an event id and the caller's location, in the way the events
 * list does, waits for the title, and checks what the screen shows and what it starts: logo,
 * dates, place, HTML body, map marker, the Street View intent and the trip intent. The open, text
 * and body helpers share that setup, and setUp runs startServer before each test. A run in the
 * Portuguese locale checks an event with no link and no logo. A plain unit check covers how Event
 * puts its link into each description.
 */
package pt.dravalor.transporlis2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EventosDetailActivityTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startServer();
    }

    /** Started as the events list starts it for a row of TipoId 3, with the caller's location. */
    private static EventosDetailActivity open(int id) throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), EventosDetailActivity.class).putExtra("id", id)
                .putExtra("lat", 38.72).putExtra("lon", -9.14).putExtra("morada", "Casa").putExtra("tipo", "Evento");
        EventosDetailActivity a = Robolectric.buildActivity(EventosDetailActivity.class, i).setup().get();
        // A filled title marks the end of the load, so the callers read the other fields without
        // waiting again. The logo is waited for separately in the test that needs it.
        AppTestSupport.idleMainUntil(() -> ((TextView) a.findViewById(R.id.tv_EventTitulo)).length() > 0, 10_000);
        return a;
    }

    private static String text(EventosDetailActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String body(EventosDetailActivity a) {
        // Returns the data of the last loadDataWithBaseURL call on the body WebView, as recorded
        // by Robolectric's shadow, so it reflects only the most recent load.
        return shadowOf((WebView) a.findViewById(R.id.wvEventBody)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void eventWithItsLogoMarkerStreetViewAndATripToIt() throws Exception {
        EventosDetailActivity a = open(41);
        ImageView logo = a.findViewById(R.id.ivPic);
        // The logo drawable is set later than the title, so the test waits on it by itself before
        // checking that the image view is visible.
        AppTestSupport.idleMainUntil(() -> logo.getDrawable() != null, 10_000);
        assertNotNull(logo.getDrawable());
        assertEquals(View.VISIBLE, logo.getVisibility());
        assertEquals("Arraial de Alfama", text(a, R.id.tv_EventTitulo));
        // The dates are matched only by their shape, dd-MM-yyyy a dd-MM-yyyy followed by the fixed
        // hours 19:00 - 02:00, so the test does not depend on the event's actual dates.
        assertTrue(text(a, R.id.tv_EventData).matches("\\d\\d-\\d\\d-\\d{4} a \\d\\d-\\d\\d-\\d{4}, 19:00 - 02:00"));
        assertEquals("Alfama", text(a, R.id.tv_EventLocal));
        // The English body keeps the description text and has the link span after the two line
        // breaks, pointing at event 41's page.
        assertTrue(body(a).contains("streets of Alfama.<br/><br/>"));
        assertTrue(body(a).contains("<a href=\"https://www.transit-portal.example/eventos/41\""));
        assertEquals(1, ((TextView) a.findViewById(R.id.tvLink)).getUrls().length);

        // The marker list is read by reflection from the marcadores field of the activity's mMap
        // object. One marker is expected, at the event's latitude 38.7115.
        List<Marker> mk = ReflectionHelpers.getField(ReflectionHelpers.getField(a, "mMap"), "marcadores");
        assertEquals(1, mk.size());
        assertEquals(38.7115, mk.get(0).getPosition().latitude, 1e-9);
        // Clicking the marker before the Street View button makes the started intent carry that
        // marker's position, which is checked here through lon1 = -9.13 and parentAct
        // EventosDetailAct.
        a.onMarkerClick(mk.get(0));
        a.findViewById(R.id.bt_streetview).performClick();
        Intent sv = shadowOf(a).getNextStartedActivity();
        assertEquals(StreetViewActivity.class.getName(), sv.getComponent().getClassName());
        assertEquals("EventosDetailAct", sv.getStringExtra("parentAct"));
        assertEquals(-9.13, sv.getDoubleExtra("lon1", 0), 1e-9);

        // The trip button starts Route1Activity with tipo 14. It goes from the caller's place
        // (lat1 38.72, morada1 Casa) to the event (lat2 38.7115, lon2 -9.13), and the event title
        // is sent as morada2.
        a.findViewById(R.id.btLink).performClick();
        Intent r = shadowOf(a).getNextStartedActivity();
        assertEquals(Route1Activity.class.getName(), r.getComponent().getClassName());
        assertEquals(14, r.getIntExtra("tipo", 0));
        assertEquals(38.72, r.getDoubleExtra("lat1", 0), 1e-9);
        assertEquals("Casa", r.getStringExtra("morada1"));
        assertEquals(38.7115, r.getDoubleExtra("lat2", 0), 1e-9);
        assertEquals(-9.13, r.getDoubleExtra("lon2", 0), 1e-9);
        assertEquals("Arraial de Alfama", r.getStringExtra("morada2"));
    }

    @Test
    @Config(qualifiers = "pt")
    public void portugueseTextWithoutLinkOrLogoKeepsTheTripButton() throws Exception {
        EventosDetailActivity a = open(42);
        // With no link, the Portuguese description is wrapped in a body tag with fixed colours and
        // is compared exactly.
        assertEquals("<body style=\"display: flex; color:#353268; background-color:transparent\">"
                + "<p>Orquestra metropolitana com entrada livre.</p></body>", body(a));
        // Event 42 has no logo, so the image view is gone, but the trip button is still visible.
        assertEquals(View.GONE, a.findViewById(R.id.ivPic).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.btLink).getVisibility());
    }

    @Test
    public void linkGoesBeforeTheLastParagraphsEndInBothLanguages() {
        Event e = new Event();
        e.descriptionPT = "<p>Um.</p><p>Dois.</p>";
        e.descriptionEN = "<p>One.</p><p>Two.</p>";
        // An empty link leaves both descriptions unchanged.
        e.link = "";
        assertEquals("<p>Um.</p><p>Dois.</p>", e.getEventWithLinkPT());
        assertEquals("<p>One.</p><p>Two.</p>", e.getEventWithLinkEN());
        e.link = "L";
        // With link L, the span is inserted before the last closing p tag and after two br tags,
        // so it sits inside the final paragraph. Only the label differs between the languages: ver
        // mais in Portuguese and see more in English.
        assertEquals("<p>Um.</p><p>Dois.<br/><br/><span style=\"color: #807d95;font-size: 12px;\">[<a href=\"L\" "
                + "style=\"color: #807d95;font-size: 12px;\">ver mais</a>]</span></p>", e.getEventWithLinkPT());
        assertEquals("<p>One.</p><p>Two.<br/><br/><span style=\"color: #807d95;font-size: 12px;\">[<a href=\"L\" "
                + "style=\"color: #807d95;font-size: 12px;\">see more</a>]</span></p>", e.getEventWithLinkEN());
    }
}
