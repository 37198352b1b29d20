/*
 * Renders the map widget once inside a Robolectric Activity, with tiles served by a local HTTP
 * server on a free port, and saves the result as a PNG. The server's port goes into a system
 * property before the widget, its map, a centre at zoom 15 and one marker are set up. The main
 * looper is then idled and the view drawn into one bitmap, again and again, until a render
 * listener reports a complete frame or ten seconds pass. The last frame is written to disk, a
 * summary line is printed, and the server is stopped.
 */
package app.map.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;

import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.mapping.Map;
import com.here.android.mpa.mapping.MapMarker;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import stubserver.ApiServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The map-view library's example: the map widget in a plain Activity, centred on Rossio (Lisbon) at zoom 15,
 * its tiles from the stand-in tile host, with one marker; the picture goes to target/map-example.png.
 * Run it with: mvn -B test -Dtest=MapViewExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h600dp")
public class MapViewExample {

    @Test
    public void showLisbon() throws Exception {
        // Port 0 lets the system choose a free port; the next line reads the real port back into
        // the host property.
        HttpServer server = ApiServer.start(0);
        System.setProperty("app.map.view.host", "http://127.0.0.1:" + server.getAddress().getPort());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        InteractiveMapView mapView = new InteractiveMapView(activity);
        mapView.initWithStyle(0, null);
        HereMapView map = new HereMapView();
        mapView.setMap(map);
        activity.setContentView(mapView);

        GeoCoordinate rossio = new GeoCoordinate(38.7139, -9.1394);
        map.setCenter(rossio, Map.Animation.NONE, 15);
        mapView.addObject(new MapMarker(rossio));

        // Frames are drawn until one has every tile on screen.
        boolean[] complete = {false};
        // The listener keeps the latest completeness flag, and it sits in a one-element array
        // because a lambda may only capture effectively final locals.
        mapView.addRenderListener(c -> complete[0] = c);
        // This idle runs the pending layout pass, so the width and height read on the next line
        // are the laid-out size.
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap shot = Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888);
        // The ten-second cap means a picture is still written if the tiles never all arrive; the
        // printed "tiles complete" flag is then false.
        long deadline = System.currentTimeMillis() + 10000;
        while (!complete[0] && System.currentTimeMillis() < deadline) {
            // Each pass first delivers whatever has been posted to the main looper, then draws,
            // then sleeps 10 ms so background loads can progress.
            shadowOf(Looper.getMainLooper()).idle();
            mapView.draw(new Canvas(shot));
            Thread.sleep(10);
        }
        // The relative path resolves against the working directory, which is the module root under
        // Maven, where target/ already exists.
        try (FileOutputStream out = new FileOutputStream("target/map-example.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The count of objects at the centre's screen point shows whether the marker is hit where
        // it was placed.
        System.out.println("target/map-example.png: " + shot.getWidth() + "x" + shot.getHeight() + ", centre "
                + map.getTargetCenter() + ", zoom " + map.getZoomLevel() + ", tiles complete: " + complete[0]
                + ", objects at the centre: " + mapView.getObjectsAt(map.geoToScreen(rossio)).size());
        server.stop(0);
    }
}
