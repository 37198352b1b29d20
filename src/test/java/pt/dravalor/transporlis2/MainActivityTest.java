package pt.dravalor.transporlis2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.Menu;
import android.view.View;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startServer();
    }

    private MainActivity launch() {
        Intent i = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return Robolectric.buildActivity(MainActivity.class, i).setup().get();
    }

    @Test
    public void alertsNewsAndEventsFromTheServerShowTheirDrawerEntries() throws Exception {
        MainActivity a = launch();
        Menu menu = ((NavigationView) a.findViewById(R.id.nav_view)).getMenu();
        AppTestSupport.idleMainUntil(() -> menu.findItem(R.id.nav_eventos).isVisible(), 10_000);
        assertTrue(menu.findItem(R.id.nav_alertas).isVisible());
        assertTrue(menu.findItem(R.id.nav_news).isVisible());
        assertTrue(menu.findItem(R.id.nav_eventos).isVisible());
        assertEquals(View.VISIBLE, a.findViewById(R.id.ibAlertas).getVisibility());
    }
}
