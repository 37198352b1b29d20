package pt.dravalor.transporlis2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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
import org.robolectric.annotation.Config;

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
        AppTestSupport.idleMainUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0, 10_000);
        shadowOf(lv).populateItems();
        assertEquals(3, lv.getCount());
        assertEquals(title, text(lv.getChildAt(row), R.id.tv_NewsTitulo));
        shadowOf(lv).performItemClick(row);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(NewsDetailActivity.class.getName(), i.getComponent().getClassName());
        NewsDetailActivity d = Robolectric.buildActivity(NewsDetailActivity.class, i).setup().get();
        AppTestSupport.idleMainUntil(() -> ((TextView) d.findViewById(R.id.tvTitulo)).length() > 0, 10_000);
        return d;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String body(NewsDetailActivity d) {
        return shadowOf((WebView) d.findViewById(R.id.wvNewsBody)).getLastLoadData().data;
    }

    @Test
    public void newsListNewestFirstAndOneItemWithItsBodyAndLink() throws Exception {
        NewsDetailActivity d = tap(0, "New timetables on the Cascais line");
        assertEquals("New timetables on the Cascais line", text(d.getWindow().getDecorView(), R.id.tvTitulo));
        assertEquals("<body style=\"display: block; background-color:transparent\"><p>From Monday, trains on the Cascais line"
                + " run every 12 minutes at peak hours.</p></body>", body(d));
        assertEquals(View.GONE, d.findViewById(R.id.tvBody).getVisibility());
        assertEquals(View.VISIBLE, d.findViewById(R.id.btLink).getVisibility());
        TextView link = d.findViewById(R.id.tvLink);
        assertEquals("https://www.transit-portal.example/noticias/31", link.getUrls()[0].getURL());
    }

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
        NewsDetailActivity d = Robolectric.buildActivity(NewsDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NewsDetailActivity.class).putExtra("id", 31)).setup().get();
        NewsDetail n = new NewsDetail();
        n.titlePT = "Título";
        n.titleEN = "Title";
        n.bodyPT = "<p>Corpo</p>";
        n.bodyEN = "";
        d.getNewsResultList(n);
        assertEquals("Title", text(d.getWindow().getDecorView(), R.id.tvTitulo));
        assertEquals("<body style=\"display: block; background-color:transparent\"><p>Corpo</p></body>", body(d));
    }
}
