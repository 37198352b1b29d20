/*
 * Checks that MapSettings archives a changed setting through ObjectStore so a new instance reads
 * it back, that the GEPOPLITICAL-VIEW setting follows the SIM operator or else the default
 * locale's country, and how getTileUrl builds its template from the scheme and a host system
 * property. After each test, restore puts back the default locale, clears the host property and
 * starts from fresh settings.
 */
package app.map.view;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapSettingsTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * The default locale is captured when the test instance is built, so restore can put it back.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restore() throws Exception {
        Locale.setDefault(locale);
        System.clearProperty("app.map.view.host");
        Waits.newSettings();
    }

    @Test
    public void settingSurvivesNewInstanceThroughArchive() throws Exception {
        // Fresh settings, so their first archive write has to happen during this test.
        Waits.newSettings();
        MapSettings settings = MapSettings.getInstance(ctx);
        assertEquals("normal.day", settings.getSetting("MAP-SCHEME"));
        ObjectStore store = new ObjectStore(ctx);
        // The archive is written asynchronously, so the test polls until it exists.
        Waits.until(() -> store.load("SettingsManager.archive") != null);
        // Put after the first archive write: the change is archived too.
        settings.putSetting("MAP-SCHEME", "terrain.day");
        Waits.until(() -> {
            java.util.Map<?, ?> saved = (java.util.Map<?, ?>) store.load("SettingsManager.archive");
            return saved != null && "terrain.day".equals(saved.get("MAP-SCHEME"));
        });

        Waits.newSettings();
        // of(ctx) builds a new instance, and getInstance then returns that same one.
        MapSettings again = MapSettings.of(ctx);
        assertNotSame(settings, again);
        assertSame(again, MapSettings.getInstance());
        assertEquals("terrain.day", again.getSetting("MAP-SCHEME"));
        // The key still finds its value with spaces around it.
        assertEquals("eng", again.getSetting(" PRIMARY-LANGUAGE "));
        assertEquals("def", again.getSetting("SECONDARY-LANGUAGE"));
    }

    @Test
    public void geopoliticalViewFromMccElseLocale() throws Exception {
        TelephonyManager tm = ctx.getSystemService(TelephonyManager.class);
        // The locale's country is Egypt, so any other view below has to come from the SIM.
        Locale.setDefault(new Locale("ar", "EG"));
        shadowOf(tm).setSimOperator("25001");
        Waits.newSettings();
        // Each new operator needs new settings, because the view is read when the settings are
        // built.
        assertEquals("RUS", MapSettings.getInstance(ctx).getSetting("GEPOPLITICAL-VIEW"));
        // India's second code.
        shadowOf(tm).setSimOperator("40545");
        Waits.newSettings();
        assertEquals("IND", MapSettings.getInstance(ctx).getSetting("GEPOPLITICAL-VIEW"));

        // The SIM wins over the locale, and a country outside the list gets no view.
        shadowOf(tm).setSimOperator("26201");
        Waits.newSettings();
        assertNull(MapSettings.getInstance(ctx).getSetting("GEPOPLITICAL-VIEW"));

        // No SIM: the locale's country; the context comes from AppContext.
        shadowOf(tm).setSimOperator("");
        AppContext.init(ctx);
        Waits.newSettings();
        // With no SIM, the locale's country Egypt gives EGY.
        assertEquals("EGY", MapSettings.getInstance().getSetting("GEPOPLITICAL-VIEW"));
        Locale.setDefault(Locale.FRANCE);
        Waits.newSettings();
        // France is not on the list, so there is no view.
        assertNull(MapSettings.getInstance().getSetting("GEPOPLITICAL-VIEW"));
    }

    @Test
    public void tileUrlTemplateByScheme() {
        String aerial = MapSettings.getTileUrl("satellite.day", 2);
        assertTrue(aerial, aerial.startsWith("https://SERVER-NUMBER.aerial."));
        // The second argument of getTileUrl shows up in the path after ROW.
        assertTrue(aerial, aerial.contains("/MAP-SCHEME/ZOOM/COL/ROW/2/png8?"));
        assertTrue(aerial.endsWith("&lg=PRIMARY-LANGUAGE&lg2=SECONDARY-LANGUAGE&pview=GEPOPLITICAL-VIEW"));
        assertTrue(MapSettings.getTileUrl("hybrid.day", 1).contains(".aerial."));
        // The scheme is matched case-sensitively, so Satellite.day falls back to the base host.
        assertTrue(MapSettings.getTileUrl("Satellite.day", 1).contains(".base."));
        // Apart from the host, satellite and normal templates are the same.
        assertEquals(aerial.replace(".aerial.", ".base."), MapSettings.getTileUrl("normal.day", 2));

        System.setProperty("app.map.view.host", "http://127.0.0.1:8080");
        // The system property replaces both the host and the start of the path.
        assertTrue(MapSettings.getTileUrl("normal.day", 1).startsWith("http://127.0.0.1:8080/maptile/2.1/maptile/newest/MAP-SCHEME/"));
    }
}
