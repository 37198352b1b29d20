package pt.dravalor.transporlis2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

/** Helpers shared by the timetable screens' tests. */
final class TimetableTestSupport {
    private TimetableTestSupport() {
    }

    /** Sets the device time zone so that its clock reads about 10:00, when every line runs; returns the old zone. */
    static TimeZone morningClock() {
        TimeZone old = TimeZone.getDefault();
        long utc = System.currentTimeMillis() / 60000 % 1440;
        long off = ((600 - utc) % 1440 + 1440 + 720) % 1440 - 720;
        TimeZone.setDefault(new SimpleTimeZone((int) off * 60000, "T10"));
        return old;
    }

    private static final AtomicInteger open = new AtomicInteger();

    /** Counts the app's Volley requests still open; call before starting the screen. */
    static void track() {
        open.set(0);
        AppSingleton.getInstance(RuntimeEnvironment.getApplication()).getRequestQueue().addRequestEventListener((r, e) -> {
            if (e == RequestQueue.RequestEvent.REQUEST_QUEUED) open.incrementAndGet();
            else if (e == RequestQueue.RequestEvent.REQUEST_FINISHED) open.decrementAndGet();
        });
    }

    /** Waits until every request has been answered and delivered. */
    static void settle() throws InterruptedException {
        idle(() -> open.get() == 0);
    }

    static <T extends Activity> T start(Class<T> c, Intent i) {
        return Robolectric.buildActivity(c, i.setClass(RuntimeEnvironment.getApplication(), c)).setup().get();
    }

    static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    static void idle(java.util.function.BooleanSupplier done) throws InterruptedException {
        AppTestSupport.idleMainUntil(done, 10_000);
    }

    /** Lays the list out tall enough for every row and returns each row's text of view id. */
    static List<String> texts(RecyclerView rv, int id) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100_000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 100_000);
        List<String> l = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++)
            l.add(((TextView) rv.getChildAt(i).findViewById(id)).getText().toString());
        return l;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static GoogleMap map(FragmentActivity a, int id) throws InterruptedException {
        GoogleMap[] m = new GoogleMap[1];
        ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(id)).getMapAsync(g -> m[0] = g);
        idle(() -> m[0] != null);
        return m[0];
    }

    /** The text of the tooltip shown last, or null when none is showing. */
    static String tip() {
        PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return p == null || !p.isShowing() ? null : firstText(p.getContentView());
    }

    private static String firstText(View v) {
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String t = firstText(((ViewGroup) v).getChildAt(i));
                if (t != null) return t;
            }
        return null;
    }
}
