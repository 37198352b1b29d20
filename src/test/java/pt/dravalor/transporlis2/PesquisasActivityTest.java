/*
 * Drives PesquisasActivity under Robolectric with the intents its callers send, then checks what
 * it shows and what it starts, returns or stores. Helpers build the caller intents, type into the
 * search field, wait out the debounce and the server reply, and force a layout before tapping
 * RecyclerView rows or reading rows back from the suggestion adapter or the expandable place list.
 * Results are read from the next started activity, the result code and intent, toasts, and the
 * SqlData tables that hold recent searches and favourites. setUp starts the server before each
 * test opens its activity.
 */
package pt.dravalor.transporlis2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PesquisasActivityTest {
    // near the Rossio pharmacy, inside the search area
    static final double LAT = 38.7139, LON = -9.1394;
    /**
     * Application context used to build intents and open SqlData; JUnit creates a fresh instance
     * for each test.
     */
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Runs before every test so the activity's requests find a server as soon as it opens.
        AppTestSupport.startServer();
    }

    /** The intent MainActivity sends from "para onde quer ir" (tipo 6) or for Home/Work (tipo 1, 2). */
    Intent fromMain(int tipo) {
        Intent i = new Intent(app, PesquisasActivity.class).putExtra("tipo", tipo).putExtra("lat", LAT).putExtra("lon", LON);
        // Only the trip (tipo 6) carries a start address; p2 expects this name back as morada1 of
        // the planned route.
        return tipo == 6 ? i.putExtra("morada1", "Praça Dom Pedro IV") : i;
    }

    /** The intent Route1Activity sends to change the origin (7) or the destination (8). */
    Intent fromRoute1(int tipo) {
        // The end that is not being changed travels with it: for 7 (change origin) the destination
        // goes as lat02/lon02/morada02, for 8 the origin goes as lat01/lon01/morada01, e.g. tipo 7
        // gives lat02 = 38.6979.
        String k = tipo == 7 ? "02" : "01";
        return new Intent(app, PesquisasActivity.class).putExtra("tipo", tipo).putExtra("lat", LAT).putExtra("lon", LON)
                .putExtra("lat" + k, 38.6979).putExtra("lon" + k, -9.2068).putExtra("morada" + k, "Mosteiro dos Jerónimos");
    }

    PesquisasActivity open(Intent i) {
        // setup() runs create, start and resume, so views and listeners exist before a test
        // touches them.
        return Robolectric.buildActivity(PesquisasActivity.class, i).setup().get();
    }

    AutoCompleteTextView field(Activity a) {
        return a.findViewById(R.id.et_pesquisas);
    }

    /** Types the text, lets the 300 ms debounce pass and waits for the stand-in's suggestions. */
    AutoSuggestAdapter type(PesquisasActivity a, String text) throws Exception {
        // setText fires the field's text watcher; the adapter is read afterwards, in suggestions.
        field(a).setText(text);
        return suggestions(a);
    }

    AutoSuggestAdapter suggestions(PesquisasActivity a) throws Exception {
        AutoSuggestAdapter ad = (AutoSuggestAdapter) field(a).getAdapter();
        // Titles are captured before waiting so that a list left over from an earlier search is
        // not taken as the new answer.
        List<String> before = titles(ad);
        // Advancing the main looper 350 ms passes the 300 ms debounce before the request is sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
        // Waits up to 10 s for a non-empty list that differs from the captured one, so two
        // searches in a row must give different titles to be told apart.
        AppTestSupport.idleMainUntil(() -> ad.getCount() > 0 && !titles(ad).equals(before), 10_000);
        return ad;
    }

    List<String> titles(AutoSuggestAdapter ad) {
        List<String> r = new ArrayList<>();
        for (int i = 0; i < ad.getCount(); i++) r.add(ad.getItem(i).PoiTitle);
        return r;
    }

    void choose(PesquisasActivity a, int pos) {
        // Calls the listener directly with a null parent and view, so only the position reaches
        // the handler; the id passed equals pos.
        field(a).getOnItemClickListener().onItemClick(null, null, pos, pos);
    }

    void tapRow(PesquisasActivity a, int list, int pos) {
        RecyclerView rv = a.findViewById(list);
        // A RecyclerView has no view holders until it is measured and laid out; 1000 by 2000
        // leaves room for the first rows, so findViewHolderForAdapterPosition returns one for
        // them.
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 2000);
        rv.findViewHolderForAdapterPosition(pos).itemView.performClick();
    }

    static void assertRoute(Intent r, int tipo, double lat1, double lat2, String morada1, String morada2) {
        // The component name shows which screen the intent starts; latitudes are compared within
        // 1e-6.
        assertEquals(Route1Activity.class.getName(), r.getComponent().getClassName());
        assertEquals(tipo, r.getIntExtra("tipo", -1));
        assertEquals(lat1, r.getDoubleExtra("lat1", 0), 1e-6);
        assertEquals(lat2, r.getDoubleExtra("lat2", 0), 1e-6);
        assertEquals(morada1, r.getStringExtra("morada1"));
        assertEquals(morada2, r.getStringExtra("morada2"));
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void p1TypedTextListsPlaceSuggestionsWithAddressAndDistance() throws Exception {
        PesquisasActivity a = open(fromMain(6));
        AutoSuggestAdapter ad = type(a, "Jerónimos");
        assertEquals(Arrays.asList("Mosteiro dos Jerónimos"), titles(ad));
        // getView with a null convertView inflates a new row; the LinearLayout only serves as its
        // parent.
        LinearLayout row = (LinearLayout) ad.getView(0, null, new LinearLayout(a));
        assertEquals("Mosteiro dos Jerónimos", ((TextView) row.findViewById(R.id.tv_title)).getText().toString());
        // The row shows the vicinity on two lines, while the route intent in p2 carries the same
        // text joined by "<br/>" in morada0.
        assertEquals("Praça do Império\nBelém, Lisboa", ((TextView) row.findViewById(R.id.tv_vicinity)).getText().toString());
        assertEquals("6 Km", ((TextView) row.findViewById(R.id.tv_distance)).getText().toString());
    }

    @Test
    public void p2ChoosingASuggestionPlansATripToItAndRecordsTheSearch() throws Exception {
        PesquisasActivity a = open(fromMain(6));
        choose(a, titles(type(a, "Jerónimos")).indexOf("Mosteiro dos Jerónimos"));
        // getNextStartedActivity removes the intent from the shadow's queue, so each call returns
        // the next one.
        Intent r = shadowOf(a).getNextStartedActivity();
        assertRoute(r, 6, LAT, 38.6979, "Praça Dom Pedro IV", "Mosteiro dos Jerónimos");
        assertEquals(-9.2068, r.getDoubleExtra("lon2", 0), 1e-6);
        assertEquals("Praça do Império<br/>Belém, Lisboa", r.getStringExtra("morada0"));
        assertTrue(a.isFinishing());
        SqlData db = new SqlData(app);
        // The chosen place is stored as the first recent search.
        assertEquals("Mosteiro dos Jerónimos", db.getPesquisas(5).get(0).Nome);
        db.close();
    }

    @Test
    public void p3TheStarMarksAndUnmarksASuggestedPlaceAsFavourite() throws Exception {
        PesquisasActivity a = open(fromMain(6));
        AutoSuggestAdapter ad = type(a, "Jerónimos");
        ImageView star = ad.getView(0, null, new LinearLayout(a)).findViewById(R.id.ivPoiFav);
        SqlData db = new SqlData(app);
        star.performClick();
        // The favourite is looked up with type 3, the vicinity, the name, zeros for the other end
        // and the place's coordinates, the same argument order newFavorito takes below.
        assertTrue(db.isFavorito(3, "Praça do Império\nBelém, Lisboa", "Mosteiro dos Jerónimos", 0, 0, 38.6979, -9.2068));
        // getCreatedFromResId tells which drawable the star currently holds.
        assertEquals(R.drawable.star_full, shadowOf(star.getDrawable()).getCreatedFromResId());
        star.performClick();
        // The second click deletes the row, so no favourite of type 3 remains.
        assertTrue(db.getFavoritos(null, 3).isEmpty());
        assertEquals(R.drawable.star, shadowOf(star.getDrawable()).getCreatedFromResId());
        db.close();
    }

    @Test
    public void p4ARecentSearchIsReusedAsDestination() throws Exception {
        SqlData db = new SqlData(app);
        // Seeded before the activity opens, so its onCreate lists the search as the first recent
        // row.
        db.newSearch("Torre de Belém", "Avenida Brasília<br/>Belém, Lisboa", "museum", 38.6916, -9.2160);
        db.close();
        PesquisasActivity a = open(fromMain(6));
        tapRow(a, R.id.lvPesqRecentesFav, 0);
        // The origin stays the position and name from the intent; only the destination, 38.6916,
        // comes from the recent row.
        assertRoute(shadowOf(a).getNextStartedActivity(), 6, LAT, 38.6916, "Praça Dom Pedro IV", "Torre de Belém");
    }

    @Test
    public void p5ClearingRecentSearchesEmptiesTheListAndTheTable() throws Exception {
        SqlData db = new SqlData(app);
        db.newSearch("Torre de Belém", "Avenida Brasília", "museum", 38.6916, -9.2160);
        db.newSearch("Rua Augusta", "Rua Augusta", "street", 38.7103, -9.1372);
        // db stays open after the activity starts so the table can be queried again once the list
        // is cleared.
        PesquisasActivity a = open(fromMain(6));
        RecyclerView rv = a.findViewById(R.id.lvPesqRecentesFav);
        assertEquals(2, rv.getAdapter().getItemCount());
        // One click empties both the adapter and the table.
        a.findViewById(R.id.ib_delRecentes).performClick();
        assertEquals(0, rv.getAdapter().getItemCount());
        assertTrue(db.getPesquisas(5).isEmpty());
        db.close();
    }

    @Test
    public void p6AFavouriteRouteIsReusedWithBothEnds() throws Exception {
        SqlData db = new SqlData(app);
        // A type 5 favourite holds both ends, so the route uses 38.714 and 38.697 instead of the
        // position in the intent.
        db.newFavorito(5, "Rossio", "Belém", 38.714, -9.139, 38.697, -9.206);
        db.close();
        PesquisasActivity a = open(fromMain(6));
        tapRow(a, R.id.lvLocPercFav, 0);
        assertRoute(shadowOf(a).getNextStartedActivity(), 5, 38.714, 38.697, "Rossio", "Belém");
        assertTrue(a.isFinishing());
    }

    @Test
    public void p7DictationFillsTheFieldAndSearches() throws Exception {
        PesquisasActivity a = open(fromMain(6));
        a.findViewById(R.id.ib_spk_inicio).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.getAction());
        Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("Torre de Belém", "torre de belém")));
        // receiveResult delivers the recognizer reply as if it had returned two candidates; the
        // field gets the first one.
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, heard);
        assertEquals("Torre de Belém", field(a).getText().toString());
        // suggestions, not type, because the result handler has already set the text.
        assertEquals(Arrays.asList("Torre de Belém"), titles(suggestions(a)));
    }

    @Test
    public void p9AStopFoundByNameIsListedUnderItsOperatorAndReturned() throws Exception {
        // tipo 4 with no morada1, unlike the fromMain intents.
        PesquisasActivity a = open(new Intent(app, PesquisasActivity.class).putExtra("tipo", 4).putExtra("lat", LAT).putExtra("lon", LON));
        ExpandableListView lista = done(a, "Rossio");
        // Group headers show one text; child rows show text1 and text2 after a two-space indent,
        // so flat position 3 is the CP row "Rossio ROS".
        assertEquals(Arrays.asList("Metro", "  Rossio RO", "CP", "  Rossio ROS"), shown(lista));
        // Flat positions count headers too, so 3 picks the fourth visible row.
        lista.performItemClick(null, 3, 0);
        Intent r = shadowOf(a).getResultIntent();
        // tipo 4 returns the stop to the caller as a result instead of starting a route.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(4, r.getIntExtra("tipo", 0));
        assertEquals(38.7146, r.getDoubleExtra("lat1", 0), 1e-6);
        assertEquals("Rossio", r.getStringExtra("morada1"));
        assertEquals("3009", r.getStringExtra("morada0"));
    }

    @Test
    public void p10DoneSearchesStreetsAndPlacesOnTheServerGroupedByMunicipality() throws Exception {
        PesquisasActivity a = open(fromMain(6));
        ExpandableListView lista = done(a, "Belém");
        // Both places fall in one group, "Lisboa", so flat position 2 is Torre de Belém.
        assertEquals(Arrays.asList("Lisboa", "  Mosteiro dos Jerónimos Belém", "  Torre de Belém Belém"), shown(lista));
        lista.performItemClick(null, 2, 0);
        assertRoute(shadowOf(a).getNextStartedActivity(), 6, LAT, 38.6916, "Praça Dom Pedro IV", "Torre de Belém");
    }

    /** Types the text, presses Done and waits for the server's places. */
    ExpandableListView done(PesquisasActivity a, String text) throws Exception {
        field(a).setText(text);
        // Done bypasses the suggestion list and asks the server for places, which fill lvLocais.
        field(a).onEditorAction(EditorInfo.IME_ACTION_DONE);
        ExpandableListView l = a.findViewById(R.id.lvLocais);
        // The list is made visible only when the answer has been applied, which is what the wait
        // polls for.
        AppTestSupport.idleMainUntil(() -> l.getVisibility() == View.VISIBLE, 10_000);
        // An ExpandableListView has no child views until it is laid out; 3000 px of height fits
        // every row used in these tests.
        l.measure(0, 0);
        l.layout(0, 0, 1000, 3000);
        return l;
    }

    static List<String> shown(ExpandableListView l) {
        List<String> r = new ArrayList<>();
        for (int i = 0; i < l.getChildCount(); i++) {
            View row = l.getChildAt(i);
            TextView t2 = row.findViewById(android.R.id.text2);
            // Rows without text2 are taken as group headers.
            r.add(t2 == null ? ((TextView) row.findViewById(android.R.id.text1)).getText().toString()
                    : "  " + ((TextView) row.findViewById(android.R.id.text1)).getText() + " " + t2.getText());
        }
        return r;
    }

    @Test
    public void anEarlierSearchsLateAnswerDoesNotReplaceThePlacesOfTheSearchAfterIt() throws Exception {
        PesquisasActivity a = open(fromMain(6));
        ExpandableListView l = a.findViewById(R.id.lvLocais);
        // Rossio is searched while Belém's answer waits on the main looper, so that answer comes first.
        AppTestSupport.answerHeld(a, "text=Bel", () -> {
            field(a).setText("Belém");
            field(a).onEditorAction(EditorInfo.IME_ACTION_DONE);
        });
        field(a).setText("Rossio");
        field(a).onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The second callback asserts that Belém's places never show while the list is awaited, so
        // a brief appearance later replaced by Rossio's still fails.
        AppTestSupport.runTasksUntil(() -> l.getVisibility() == View.VISIBLE,
                () -> assertFalse(l.getVisibility() == View.VISIBLE && String.valueOf(shownAll(l)).contains("Belém")), 10_000);
        // The message argument prints the listed rows if the assertion fails.
        assertTrue(String.valueOf(shownAll(l)), String.valueOf(shownAll(l)).contains("Rossio"));
    }

    static List<String> shownAll(ExpandableListView l) {
        // Layout is redone on each read because the adapter may have changed since the last one.
        l.measure(0, 0);
        l.layout(0, 0, 1000, 3000);
        return shown(l);
    }

    @Test
    public void p11AFailedRequestHidesTheProgressAndSaysSo() throws Exception {
        // The base URL property is saved so the finally block can put it back for the tests that
        // follow.
        String base = System.getProperty("pt.dravalor.transporlis2.api");
        PesquisasActivity a = open(new Intent(app, PesquisasActivity.class).putExtra("tipo", 4));
        // Port 1 on the loopback address has no server, so the request fails; the property is set
        // after the activity opens, so it must be read when the request is made.
        System.setProperty("pt.dravalor.transporlis2.api", "http://127.0.0.1:1/");
        try {
            field(a).setText("Rossio");
            field(a).onEditorAction(EditorInfo.IME_ACTION_DONE);
            // The progress bar is already shown right after Done, before any reply.
            assertEquals(View.VISIBLE, a.findViewById(R.id.pbar).getVisibility());
            AppTestSupport.idleMainUntil(() -> ShadowToast.getLatestToast() != null, 10_000);
        } finally {
            // Restored even if the wait times out, so later tests still reach the server.
            System.setProperty("pt.dravalor.transporlis2.api", base);
        }
        assertEquals(a.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, a.findViewById(R.id.pbar).getVisibility());
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void onlyPlacesInsideTheAreaAreKeptAndTransportPlacesComeFirst() throws Exception {
        // The two searches below check separately that places outside the area are dropped and
        // that transport places are ordered before others.
        PesquisasActivity a = open(fromMain(6));
        // the server answers Santarém too; it lies north of the area
        assertEquals(Arrays.asList("Estação do Rossio", "Estação de Santa Apolónia", "Estação do Oriente"),
                titles(type(a, "Estação")));
        // the pharmacy is nearer, the station is listed first
        assertEquals(Arrays.asList("Estação do Rossio", "Farmácia do Rossio"), titles(type(a, "do Rossio")));
    }

    @Test
    public void tiposOtherThanTheTripReturnThePlaceToTheCaller() throws Exception {
        // Home: the save panel asks for a name first
        PesquisasActivity casa = open(fromMain(1));
        // Home (tipo 1) opens the save panel on a choice instead of finishing.
        type(casa, "Jerónimos");
        choose(casa, 0);
        assertEquals(View.VISIBLE, casa.findViewById(R.id.cl_SavePanel).getVisibility());
        assertFalse(casa.isFinishing());
        ((EditText) casa.findViewById(R.id.edNomePnt)).setText("Mãe");
        // The name typed in edNomePnt comes back as nomeFav, beside the place's name and
        // coordinates.
        casa.findViewById(R.id.btSave).performClick();
        Intent r = shadowOf(casa).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(casa).getResultCode());
        assertEquals(1, r.getIntExtra("tipo", 0));
        assertEquals("Mãe", r.getStringExtra("nomeFav"));
        assertEquals("Mosteiro dos Jerónimos", r.getStringExtra("morada1"));
        assertEquals(38.6979, r.getDoubleExtra("lat1", 0), 1e-6);
        // origin (7) and destination (8) for the planner come back at once
        for (int tipo : new int[]{7, 8}) {
            // Planner origin and destination skip the save panel and return the chosen place with
            // its tipo unchanged.
            PesquisasActivity p = open(fromRoute1(tipo));
            type(p, "Jerónimos");
            choose(p, 0);
            assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
            assertEquals(tipo, shadowOf(p).getResultIntent().getIntExtra("tipo", 0));
            assertEquals(-9.2068, shadowOf(p).getResultIntent().getDoubleExtra("lon1", 0), 1e-6);
            assertTrue(p.isFinishing());
        }
    }

    @Test
    public void recentSearchesAndFavouritesAlsoPickOriginAndDestination() throws Exception {
        SqlData db = new SqlData(app);
        // One recent search and one type 3 favourite, so each list has a first row to tap.
        db.newSearch("Torre de Belém", "Avenida Brasília<br/>Belém, Lisboa", "museum", 38.6916, -9.2160);
        db.newFavorito(3, "Praça do Império", "Mosteiro dos Jerónimos", 0.0, 0.0, 38.6979, -9.2068);
        db.close();
        for (int tipo : new int[]{7, 8}) {
            PesquisasActivity p = open(fromRoute1(tipo));
            tapRow(p, R.id.lvPesqRecentesFav, 0);
            assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
            // For the planner the recent row's "<br/>" becomes ", ": "Avenida Brasília<br/>Belém,
            // Lisboa" returns as "Avenida Brasília, Belém, Lisboa", and the search name goes to
            // nomeFav.
            assertEquals("Avenida Brasília, Belém, Lisboa", shadowOf(p).getResultIntent().getStringExtra("morada1"));
            assertEquals("Torre de Belém", shadowOf(p).getResultIntent().getStringExtra("nomeFav"));
            PesquisasActivity f = open(fromRoute1(tipo));
            tapRow(f, R.id.lvLocPercFav, 0);
            assertEquals(Activity.RESULT_OK, shadowOf(f).getResultCode());
            // The favourite's second text, the place name, is what returns as nomeFav.
            assertEquals("Mosteiro dos Jerónimos", shadowOf(f).getResultIntent().getStringExtra("nomeFav"));
            assertEquals(38.6979, shadowOf(f).getResultIntent().getDoubleExtra("lat1", 0), 1e-6);
        }
    }

    @Test
    public void aRecycledSuggestionRowShowsAnEmptyStarForAPlaceThatIsNoFavourite() throws Exception {
        PesquisasActivity a = open(fromMain(6));
        LinearLayout parent = new LinearLayout(a);
        View row = type(a, "Jerónimos").getView(0, null, parent);
        // Filling the star marks Jerónimos as a favourite before its row is reused.
        row.findViewById(R.id.ivPoiFav).performClick();
        // The Jerónimos row is passed as convertView for Oceanário, which is not a favourite, so
        // the reused star must be reset to empty.
        ImageView star = type(a, "Oceanário").getView(0, row, parent).findViewById(R.id.ivPoiFav);
        assertEquals(R.drawable.star, shadowOf(star.getDrawable()).getCreatedFromResId());
    }
}
