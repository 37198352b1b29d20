/*
 * Tests for the news list and detail screens, run against the local test server. tap() opens the
 * list and waits for its three rows. It then taps one, builds the detail screen from the started
 * intent, and waits until its title is filled. The detail body goes to a WebView, which body()
 * reads back by undoing the encoding of the last loadData call. The link button is shown only when
 * the item has a link. Two tests skip the server by feeding a hand-made NewsDetail to
 * getNewsResultList. Another leaves and returns while loading to check that the result still
 * appears.
 */
package pt.dravalor.transporlis2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class NewsActivityTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startServer();
    }

    /** Opens the list, taps the row and returns the detail screen it starts. */
    private static NewsDetailActivity tap(int row, String title) throws Exception {
        NewsActivity a = Robolectric.buildActivity(NewsActivity.class).setup().get();
        ListView lv = a.findViewById(R.id.lv_news);
        // Loading is asynchronous, so the main looper is idled until the adapter holds rows, up to
        // the limit of 10_000.
        AppTestSupport.idleMainUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0, 10_000);
        // Makes the ListView create its row views; without this, getChildAt(row) would have no
        // child to read.
        shadowOf(lv).populateItems();
        assertEquals(3, lv.getCount());
        // Row 0 must hold the newest item, and row 1 the Portuguese item used by the second test.
        assertEquals(title, text(lv.getChildAt(row), R.id.tv_NewsTitulo));
        shadowOf(lv).performItemClick(row);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(NewsDetailActivity.class.getName(), i.getComponent().getClassName());
        NewsDetailActivity d = Robolectric.buildActivity(NewsDetailActivity.class, i).setup().get();
        // The detail screen fetches its item after start; the test waits for a non-empty title
        // before reading anything.
        AppTestSupport.idleMainUntil(() -> ((TextView) d.findViewById(R.id.tvTitulo)).length() > 0, 10_000);
        return d;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The page as the WebView reads its data: URL: base64 decoded, else cut at '#' and %-decoded. */
    private static String body(NewsDetailActivity d) {
        ShadowWebView.LoadData l = shadowOf((WebView) d.findViewById(R.id.wvNewsBody)).getLastLoadData();
        // A base64 payload is decoded as UTF-8. Otherwise the data is cut at the first '#', as a
        // URL fragment would be, and then %-decoded, so "10%25" reads "10%". A body survives whole
        // only if a literal '#' was written as %23.
        return "base64".equals(l.encoding) ? new String(Base64.decode(l.data, Base64.DEFAULT), StandardCharsets.UTF_8)
                : Uri.decode(l.data.split("#")[0]);
    }

    @Test
    public void newsListNewestFirstAndOneItemWithItsBodyAndLink() throws Exception {
        NewsDetailActivity d = tap(0, "New timetables on the Cascais line");
        assertEquals("New timetables on the Cascais line", text(d.getWindow().getDecorView(), R.id.tvTitulo));
        assertEquals("<body style=\"display: block; background-color:transparent\"><p>From Monday, trains on the Cascais line"
                + " run every 12 minutes at peak hours.</p></body>", body(d));
        // The plain TextView body stays hidden when the body is shown in the WebView.
        assertEquals(View.GONE, d.findViewById(R.id.tvBody).getVisibility());
        assertEquals(View.VISIBLE, d.findViewById(R.id.btLink).getVisibility());
        TextView link = d.findViewById(R.id.tvLink);
        // getUrls lists the link spans in the text, and the first one must carry the item's
        // address.
        assertEquals("https://www.transit-portal.example/noticias/31", link.getUrls()[0].getURL());
    }

    /**
     * The "pt" qualifier runs the screen in Portuguese, so the Portuguese title and body are
     * chosen.
     */
    @Test
    @Config(qualifiers = "pt")
    public void portugueseTitleAndBodyAndNoLinkButtonWithoutALink() throws Exception {
        NewsDetailActivity d = tap(1, "Metro prolonga horário nas festas");
        assertEquals("Metro prolonga horário nas festas", text(d.getWindow().getDecorView(), R.id.tvTitulo));
        assertEquals("<body style=\"display: block; background-color:transparent\"><p>Durante as festas da cidade o metro"
                + " funciona até às 2 horas nas linhas Verde e Azul.</p></body>", body(d));
        assertEquals(View.GONE, d.findViewById(R.id.btLink).getVisibility());
    }

    @Test
    public void anItemWithoutEnglishBodyShowsThePortugueseOne() {
        // The id 31 extra makes setup start its own load; the test then overrides it by calling
        // getNewsResultList directly.
        NewsDetailActivity d = Robolectric.buildActivity(NewsDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NewsDetailActivity.class).putExtra("id", 31)).setup().get();
        NewsDetail n = new NewsDetail();
        n.titlePT = "Título";
        n.titleEN = "Title";
        n.bodyPT = "<p>Corpo</p>";
        // An empty English body makes the screen fall back to the Portuguese body, while the
        // English title is still used.
        n.bodyEN = "";
        d.getNewsResultList(n);
        assertEquals("Title", text(d.getWindow().getDecorView(), R.id.tvTitulo));
        assertEquals("<body style=\"display: block; background-color:transparent\"><p>Corpo</p></body>", body(d));
    }

    @Test
    public void leavingWhileTheListOrAnItemLoadsAndReturningShowsIt() throws Exception {
        ActivityController<NewsActivity> c = Robolectric.buildActivity(NewsActivity.class).create().start().resume();
        // The screen is paused, stopped and resumed before the load can finish; the list must
        // still fill, and the progress bar must end up gone.
        c.pause().stop().restart().resume();
        ListView lv = c.get().findViewById(R.id.lv_news);
        AppTestSupport.idleMainUntil(() -> lv.getAdapter() != null, 10_000);
        assertEquals(3, lv.getAdapter().getCount());
        assertEquals(View.GONE, c.get().findViewById(R.id.pbar).getVisibility());

        ActivityController<NewsDetailActivity> d = Robolectric.buildActivity(NewsDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NewsDetailActivity.class).putExtra("id", 31)).create().start().resume();
        // The same leave-and-return on the detail screen for item 31, whose title must still
        // arrive.
        d.pause().stop().restart().resume();
        TextView t = d.get().findViewById(R.id.tvTitulo);
        AppTestSupport.idleMainUntil(() -> t.length() > 0, 10_000);
        assertEquals("New timetables on the Cascais line", t.getText().toString());
        assertEquals(View.GONE, d.get().findViewById(R.id.pbar).getVisibility());
    }

    @Test
    public void aBodyWithAColourAndAPercentIsShownWhole() {
        NewsDetailActivity d = Robolectric.buildActivity(NewsDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NewsDetailActivity.class).putExtra("id", 31)).setup().get();
        NewsDetail n = new NewsDetail();
        n.titleEN = "Fares";
        // '#' and '%' both have a meaning inside a data URL. The expected page holds the body
        // exactly as given.
        n.bodyEN = "<p style=\"color:#c00\">Passes 10% off</p>";
        d.getNewsResultList(n);
        assertEquals("<body style=\"display: block; background-color:transparent\">" + n.bodyEN + "</body>", body(d));
    }
}
