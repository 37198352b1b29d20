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
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** Helpers shared by the timetable screens' tests. */
final class TimetableTestSupport {
    private static final AtomicInteger open = new AtomicInteger();
    private static volatile RequestQueue current;
    /** Line lists opened by tests: each starts its name search 600 ms after an edit, on a timer thread. */
    private static final List<HorariosActivity> searching = new ArrayList<>();

    private TimetableTestSupport() {
    }

    /** Sets the device time zone so that its clock reads about 10:00, when every line runs; returns the old zone. */
    static TimeZone morningClock() {
        TimeZone old = TimeZone.getDefault();
        long utc = System.currentTimeMillis() / 60000 % 1440;
        TimeZone.setDefault(new SimpleTimeZone((int) (((600 - utc) % 1440 + 2160) % 1440 - 720) * 60000, "T10"));
        return old;
    }

    /** Starts the stand-in server and counts the app's open Volley requests. */
    static void track() throws Exception {
        AppTestSupport.startServer();
        RequestQueue q = AppSingleton.getInstance(RuntimeEnvironment.getApplication()).getRequestQueue();
        current = q;
        open.set(0);
        q.addRequestEventListener((r, e) -> {
            // a late answer to an earlier test's queue must not move this test's count
            if (q != current) return;
            if (e == RequestQueue.RequestEvent.REQUEST_QUEUED) open.incrementAndGet();
            else if (e == RequestQueue.RequestEvent.REQUEST_FINISHED) open.decrementAndGet();
        });
    }

    /**
     * Cancels the name searches still to start on the line lists opened so far. One that started after its test
     * would ask AppSingleton for that test's application, and the next test's screens would then open a queue
     * of their own that no count sees.
     */
    static void cancelSearches() {
        for (HorariosActivity a : searching) {
            Timer t = ReflectionHelpers.getField(a, "timer");
            if (t != null) t.cancel();
        }
        searching.clear();
    }

    /** Waits until every request has been answered and delivered. */
    static void settle() throws InterruptedException {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        idle(() -> open.get() == 0);
    }

    static void idle(BooleanSupplier done) throws InterruptedException {
        AppTestSupport.idleMainUntil(done, 10_000);
    }

    static <T extends Activity> T start(Class<T> c, Intent i) throws InterruptedException {
        T a = Robolectric.buildActivity(c, i.setClass(RuntimeEnvironment.getApplication(), c)).setup().get();
        if (a instanceof HorariosActivity) searching.add((HorariosActivity) a);
        settle();
        return a;
    }

    static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    /** Lays the list out tall enough for every row and returns each row's text of view id. */
    static List<String> texts(RecyclerView rv, int id) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100_000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 100_000);
        List<String> l = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) l.add(text(rv.getChildAt(i), id));
        return l;
    }

    static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static GoogleMap map(FragmentActivity a, int id) throws InterruptedException {
        GoogleMap[] m = new GoogleMap[1];
        ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(id)).getMapAsync(g -> m[0] = g);
        idle(() -> m[0] != null);
        return m[0];
    }

    static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** The text of the tooltip showing, or null. */
    static String tip() {
        return popup() == null || !popup().isShowing() ? null : firstText(popup().getContentView());
    }

    private static String firstText(View v) {
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            String t = firstText(((ViewGroup) v).getChildAt(i));
            if (t != null) return t;
        }
        return null;
    }
}
