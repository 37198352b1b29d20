package pt.dravalor.transporlis2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventosActivityTest {

    @Test
    public void eventsListOpensTheTappedEventWithTheLocation() throws Exception {
        AppTestSupport.startServer();
        Intent i = new Intent(RuntimeEnvironment.getApplication(), EventosActivity.class)
                .putExtra("lat", 38.72).putExtra("lon", -9.14).putExtra("morada", "Casa");
        EventosActivity a = Robolectric.buildActivity(EventosActivity.class, i).setup().get();
        RecyclerView rv = a.findViewById(R.id.lv_eventos);
        AppTestSupport.idleMainUntil(() -> rv.getChildCount() > 0, 10_000);
        assertEquals(3, rv.getAdapter().getItemCount());
        assertEquals("Concerto no Coliseu", ((TextView) rv.getChildAt(1).findViewById(R.id.tv_EventTitulo)).getText().toString());
        rv.getChildAt(1).performClick();
        Intent d = shadowOf(a).getNextStartedActivity();
        assertEquals(EventosDetailActivity.class.getName(), d.getComponent().getClassName());
        assertEquals(42, d.getIntExtra("id", 0));
        assertEquals(38.72, d.getDoubleExtra("lat", 0), 1e-9);
        assertEquals("Casa", d.getStringExtra("morada"));
        assertEquals("Evento", d.getStringExtra("tipo"));
    }
}
