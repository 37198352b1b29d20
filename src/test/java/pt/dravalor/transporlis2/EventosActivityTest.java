/*
 * Runs EventosActivity under Robolectric after AppTestSupport.startServer and checks the events
 * list: how many rows it shows, the title of one row, and the intent that a tapped row starts. The
 * second test sends the list and then EventosDetailActivity through pause, stop, restart and
 * resume right after they open, while their loads may still be pending. It then checks that the
 * content still appears and that the list's progress bar ends hidden.
 */
package pt.dravalor.transporlis2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class EventosActivityTest {

    @Test
    public void eventsListOpensTheTappedEventWithTheLocation() throws Exception {
        AppTestSupport.startServer();
        // The caller's location given here (38.72, -9.14, Casa) is what the test later expects to
        // reach the detail screen unchanged.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), EventosActivity.class)
                .putExtra("lat", 38.72).putExtra("lon", -9.14).putExtra("morada", "Casa");
        EventosActivity a = Robolectric.buildActivity(EventosActivity.class, i).setup().get();
        RecyclerView rv = a.findViewById(R.id.lv_eventos);
        // Rows exist only once the asynchronous load has finished, so the main looper is idled
        // until the list has a laid-out child, with a limit of 10 000 ms.
        AppTestSupport.idleMainUntil(() -> rv.getChildCount() > 0, 10_000);
        assertEquals(3, rv.getAdapter().getItemCount());
        // getChildAt(1) is the second visible row, the one the click below taps.
        assertEquals("Concerto no Coliseu", ((TextView) rv.getChildAt(1).findViewById(R.id.tv_EventTitulo)).getText().toString());
        rv.getChildAt(1).performClick();
        Intent d = shadowOf(a).getNextStartedActivity();
        assertEquals(EventosDetailActivity.class.getName(), d.getComponent().getClassName());
        // The tapped row must pass event id 42 and the fixed type string Evento, along with the
        // caller's latitude and address.
        assertEquals(42, d.getIntExtra("id", 0));
        assertEquals(38.72, d.getDoubleExtra("lat", 0), 1e-9);
        assertEquals("Casa", d.getStringExtra("morada"));
        assertEquals("Evento", d.getStringExtra("tipo"));
    }

    @Test
    public void leavingWhileTheListOrAnEventLoadsAndReturningShowsIt() throws Exception {
        AppTestSupport.startServer();
        ActivityController<EventosActivity> c = Robolectric.buildActivity(EventosActivity.class).create().start().resume();
        // The whole pause, stop, restart and resume cycle runs straight after resume, so the load
        // begun at create can still be running when the activity stops. The wait that follows
        // shows whether the list fills anyway.
        c.pause().stop().restart().resume();
        RecyclerView rv = c.get().findViewById(R.id.lv_eventos);
        AppTestSupport.idleMainUntil(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() > 0, 10_000);
        assertEquals(3, rv.getAdapter().getItemCount());
        // The progress bar must be gone once the list has filled after the restart.
        assertEquals(View.GONE, c.get().findViewById(R.id.pbar).getVisibility());

        ActivityController<EventosDetailActivity> d = Robolectric.buildActivity(EventosDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EventosDetailActivity.class).putExtra("id", 42)).create().start().resume();
        // The detail screen goes through the same cycle, and its title must still fill in
        // afterwards.
        d.pause().stop().restart().resume();
        TextView t = d.get().findViewById(R.id.tv_EventTitulo);
        AppTestSupport.idleMainUntil(() -> t.length() > 0, 10_000);
        assertEquals("Concerto no Coliseu", t.getText().toString());
    }
}
