/*
 * Runs MainActivity once under Robolectric so its first screen can be inspected. It starts the
 * server from AppTestSupport and prints its address, then grants fine location and feeds a GPS fix
 * before the activity exists. It builds MainActivity from the package's launch intent and idles
 * the main looper. Last, it prints every visible non-empty text and draws the decor view into a
 * PNG. The test has no assertions of its own.
 */
package pt.dravalor.transporlis2;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start here: `mvn -B test -Dtest=StartApp`. Starts the stand-in server, launches MainActivity as the
 * launcher does under Robolectric, waits for its first screen, prints its texts and saves target/start-main.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        System.out.println("Server: " + AppTestSupport.startServer());
        Application app = RuntimeEnvironment.getApplication();
        // The permission, an enabled GPS provider and a fix are all in place before the activity
        // is built, so the fix is already there while MainActivity starts up.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(38.7139);
        here.setLongitude(-9.1394);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(here);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity a = Robolectric.buildActivity(MainActivity.class, launch).setup().visible().get();
        // The condition never becomes true, so this keeps idling the main looper until the 3000
        // budget runs out, giving server answers time to reach the screen.
        AppTestSupport.idleMainUntil(() -> false, 3000);

        View root = a.getWindow().getDecorView().getRootView();
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        System.out.println("Screen texts:" + texts);
        // The bitmap takes the root's laid-out size, which comes from the screen qualifiers in
        // @Config; NATIVE graphics mode makes draw() render real pixels.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        // FileOutputStream does not create parent directories, so target must exist first.
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/start-main.png")) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start-main.png");
    }

    /**
     * Depth-first walk that puts each non-empty TextView text on its own indented line. A view
     * that is not VISIBLE returns at once, so its whole subtree adds no text even if its children
     * are visible.
     */
    private static void collect(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append("\n  ").append(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
