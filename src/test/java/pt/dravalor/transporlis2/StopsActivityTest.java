/*
 * Drives StopsActivity and the screens it links to under Robolectric, against the server that
 * AppTestSupport starts. Each test opens the activity with an intent or a simulated GPS fix, polls
 * the main looper until results arrive, then checks rows, map markers and circle, tabs, search
 * suggestions and started intents. setUp starts the server, keeps the default time zone and sets
 * the clock to 12:00; tearDown ends every activity opened through start() and restores the zone.
 * Helpers read rows from StopsAdapter.getData() and reach the map's private lists by reflection
 * through field().
 */
package pt.dravalor.transporlis2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

/** StopsActivity's jobs against the stand-in server. The app's local time is set through the default time zone. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1200dp")
public class StopsActivityTest {
    /**
     * Each point is {latitude, longitude}. The tests rely on each point's surroundings:
     * EAST_OF_OLAIAS has its nearest stop about 753 m away, and SEA yields no stop at all.
     */
    private static final double[] CG = {38.7601, -9.1578}, CS = {38.7060, -9.1446}, ROSSIO = {38.7139, -9.1394},
            BIKES_CS = {38.7070, -9.1437}, EAST_OF_OLAIAS = {38.7391, -9.11527}, SEA = {38.60, -9.40};
    /**
     * Every controller opened by start(), kept so tearDown can end each one's lifecycle after the
     * test.
     */
    private final List<ActivityController<?>> open = new ArrayList<>();
    /**
     * The default zone as found before the test, restored in tearDown so the clock change made
     * through clockAt does not reach later tests.
     */
    private TimeZone zone;
    private Application app;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
        zone = TimeZone.getDefault();
        // Every test runs at 12:00 local time unless it calls clockAt itself; n1's 12:00 to 12:31
        // departure check depends on this.
        AppTestSupport.clockAt(12, 0);
    }

    @After
    public void tearDown() {
        // Pause, stop and destroy follow Android's own order, so activities from one test do not
        // linger into the next.
        for (ActivityController<?> c : open) c.pause().stop().destroy();
        TimeZone.setDefault(zone);
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void n1_fromTheMainBottomBar_stopsNearMyPositionWithTheirNextDepartures() throws Exception {
        LocationManager lm = locationOn();
        MainActivity main = start(Robolectric.buildActivity(MainActivity.class));
        // The fix comes only after MainActivity has started, so the wait below shows the activity
        // picked up a live location update.
        fix(lm, CG);
        // The lat1 field stays 0 until a fix arrives, so the wait ends only once MainActivity
        // holds CG's latitude.
        waitFor(() -> (double) field(main, "lat1") != 0);
        main.findViewById(R.id.btNavParagens).performClick();
        // The shadow records the started intent instead of launching it, so the test can check its
        // extras and open StopsActivity with it itself.
        Intent i = shadowOf(main).getNextStartedActivity();
        assertEquals(CG[0], i.getDoubleExtra("lat1", 0), 1e-9);

        StopsActivity a = openWithRows(i);
        for (Paragens p : rows(a)) {
            assertEquals("Campo Grande (CG)", p.getNomeCodigoParagem());
            // Hora holds zero-padded "HH:MM" text, so string order equals time order; with the
            // clock at 12:00, every departure must fall between 12:00 and 12:31.
            assertTrue(p.Hora, p.Hora.compareTo("12:00") >= 0 && p.Hora.compareTo("12:31") <= 0);
        }
        assertEquals(set("Linha Verde (Campo Grande - Cais do Sodré)", "Linha Amarela (Campo Grande - Rato)"),
                each(rows(a), p -> p.Nome_Carreira));
        assertEquals("Campo Grande (CG)", text(row(a, 0), R.id.tvSubtitulo));
        assertEquals(rows(a).get(0).Nome_Carreira + " (Metro)", text(row(a, 0), R.id.tvTitulo));
        // CG already has stops inside the starting radius, so the circle never grows past 100 m.
        assertEquals(100, circle(a).getRadius(), 0);
        assertTrue(snippets(a).contains("Campo Grande (CG)"));
    }

    @Test
    public void n1_aroundMyPosition_thenAroundTheMapCentreAfterAPan_andBackToMyPosition() throws Exception {
        LocationManager lm = locationOn();
        // Opened with no extras, so the activity has only the GPS fix to go on.
        StopsActivity a = open(new Intent(app, StopsActivity.class));
        fix(lm, ROSSIO);
        idle();
        assertEquals(ROSSIO[0], circle(a).getCenter().latitude, 1e-9);
        // A fix alone moves the circle but starts no search; rows appear only after the
        // my-location button.
        assertTrue(rows(a).isEmpty());
        a.findViewById(R.id.ibMyLocation).performClick();
        waitFor(() -> "Rossio (RO)".equals(first(a)));

        // The gesture reason is reported before the camera moves, as a real drag would do, so the
        // move counts as a user pan and the search follows the new map centre.
        a.onCameraMoveStarted(GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE);
        map(a).moveCamera(CameraUpdateFactory.newLatLng(new LatLng(CS[0], CS[1])));
        waitFor(() -> "Cais do Sodré (CS)".equals(first(a)));
        assertEquals(CS[0], circle(a).getCenter().latitude, 1e-9);

        a.findViewById(R.id.ibMyLocation).performClick();
        waitFor(() -> "Rossio (RO)".equals(first(a)));
        // Going back to my position also moves the camera back, not just the rows.
        assertEquals(ROSSIO[0], map(a).getCameraPosition().target.latitude, 1e-9);
    }

    @Test
    public void n2_modeTabsFilterTheRowsAlreadyLoaded() throws Exception {
        StopsActivity a = openWithRows(at(CS));
        int all = rows(a).size();
        // Cais do Sodré offers rows in modes 1, 2 and 4, so each mode tab below has something to
        // keep.
        assertEquals(set(1, 2, 4), each(rows(a), Paragens::getModoInt));
        // Each pair is {tab index, the only mode left}: tab 4 keeps mode 2, tab 5 keeps mode 4,
        // tab 2 keeps mode 1.
        int[][] tabModes = {{4, 2}, {5, 4}, {2, 1}};
        for (int[] t : tabModes) {
            tab(a, t[0]);
            assertEquals(set(t[1]), each(rows(a), Paragens::getModoInt));
        }
        // Tab 3 matches none of Cais do Sodré's modes, and tab 1 then restores the full count, so
        // filtering hides rows without dropping the loaded ones.
        tab(a, 3);
        assertTrue(rows(a).isEmpty());
        tab(a, 1);
        assertEquals(all, rows(a).size());
    }

    @Test
    public void n3_bikesTab_stationRowsCycleLanesAndStationMarkersByBikesLeft() throws Exception {
        StopsActivity a = openWithRows(at(BIKES_CS));
        tab(a, 6);
        // Station markers arrive after the bikes tab is chosen, so the test waits for one before
        // reading rows or markers.
        waitFor(() -> marker(a, "Saldanha") != null);
        assertEquals(1, rows(a).size());
        View r = row(a, 0);
        assertEquals("7 bicicletas disponíveis / 20 docas", text(r, R.id.tvTitulo));
        // INVISIBLE rather than GONE: a station row has no timetable, but the button keeps its
        // space in the layout.
        assertEquals(View.INVISIBLE, r.findViewById(R.id.ivHorPar).getVisibility());
        r.findViewById(R.id.tvTitulo).performClick();
        // Drains every intent the tap started; each must have no component, so no screen of this
        // app opens for a station.
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) assertNull(i.getComponent());

        // The map keeps its drawn lines in the private field linhas; each line's colour sits in
        // its own cor field.
        List<Object> lanes = field(map(a), "linhas");
        assertFalse(lanes.isEmpty());
        for (Object l : lanes) assertEquals(Color.argb(86, 228, 51, 27), (int) field(l, "cor"));
        assertEquals("bicicletas disponíveis: 2\ndocas: 18", marker(a, "Saldanha").getSnippet());
        assertEquals(R.drawable.bikemarker05, icon(marker(a, "Saldanha")));
        assertEquals(R.drawable.bikemarker00, icon(marker(a, "Praça do Comércio")));
        assertEquals(R.drawable.bikemarker, icon(marker(a, "Cais do Sodré")));
    }

    @Test
    public void n4_favouritesTabShowsTheFavouriteStopsNextDepartures() throws Exception {
        StopsActivity a = openWithRows(at(CG));
        // The favourites tab starts empty, so it shows the noResults text instead of rows.
        tab(a, 0);
        assertTrue(shows(a, a.getString(R.string.noResults)));

        SqlData db = new SqlData(app);
        // Favourites are written straight into the database, so the tab must reread them to see
        // them.
        db.newParFavorito(4, "Rossio", "2008", "RO", "2", "Metro", ROSSIO[0], ROSSIO[1]);
        db.newParFavorito(4, "Cais do Sodré", "B401", "", "0", "", BIKES_CS[0], BIKES_CS[1]);
        db.close();
        // Leaving tab 0 and selecting it again makes the favourites tab load anew from the
        // database.
        tab(a, 1);
        tab(a, 0);
        // Compared as sets, so row order and repeated rows of one stop do not matter.
        waitFor(() -> each(rows(a), p -> p.CodPar).equals(set("2008", "B401")));
        assertEquals("favorita", row(a, 0).findViewById(R.id.ivParFav).getTag());
        assertTrue(snippets(a).contains("Rossio (RO)"));
    }

    @Test
    public void n5_typingAStopNameSuggestsStops_noMatchGivesOneRowThatOnlyClears() throws Exception {
        StopsActivity a = openWithRows(at(CG));
        AutoCompleteTextView et = a.findViewById(R.id.et_pesquisas);
        et.setText("Rossio");
        // The clear button appears as soon as the field holds text, before any suggestion comes
        // back.
        assertEquals(View.VISIBLE, a.findViewById(R.id.ib_clear).getVisibility());
        waitFor(() -> et.getAdapter().getCount() > 0);
        ListAdapter s = et.getAdapter();
        Set<String> titles = new TreeSet<>();
        // Each suggestion row is inflated with a throwaway FrameLayout parent just to read its
        // tv_title.
        for (int k = 0; k < s.getCount(); k++) titles.add(text(s.getView(k, null, new FrameLayout(a)), R.id.tv_title));
        assertEquals(set("Rossio (RO) - Metro", "Rossio (ROS) - CP"), titles);

        et.setText("Xyzw");
        // The wait watches the first item's CodOp, not the count, because the count is already
        // above zero from the Rossio search.
        waitFor(() -> "-83".equals(((Paragens) et.getAdapter().getItem(0)).CodOp));
        // s was fetched for the Rossio search, so a count of 1 here shows the same adapter was
        // refilled rather than replaced.
        assertEquals(1, s.getCount());
        assertEquals("Sem resultados", text(s.getView(0, null, new FrameLayout(a)), R.id.tv_title));
        // The listener is called directly with null views; tapping the single no-match row only
        // clears the text, which in turn hides the clear button.
        et.getOnItemClickListener().onItemClick(null, null, 0, 0);
        assertEquals("", et.getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.ib_clear).getVisibility());
    }

    @Test
    public void n6_choosingASuggestionShowsThatStopsDepartures() throws Exception {
        StopsActivity a = openWithRows(at(CG));
        AutoCompleteTextView et = a.findViewById(R.id.et_pesquisas);
        int k = rossio(et);
        // The listener gets the position as both position and id.
        et.getOnItemClickListener().onItemClick(null, null, k, k);
        waitFor(() -> each(rows(a), p -> p.CodPar).equals(set("2008")));
        assertEquals("Rossio (RO)", et.getText().toString());
        // Choosing a suggestion also centres the map on that stop.
        assertEquals(38.7139, map(a).getCameraPosition().target.latitude, 1e-9);
    }

    @Test
    public void n7_starMarksAndUnmarksAFavourite_uploadedWhenSignedIn() throws Exception {
        StopsActivity a = openWithRows(at(CG));
        View star = row(a, 0).findViewById(R.id.ivParFav);
        // Each tap flips the favourite in the database and swaps the star's tag between favorita
        // and notfavorita.
        star.performClick();
        assertTrue(isFavourite("2001"));
        assertEquals("favorita", star.getTag());
        star.performClick();
        assertFalse(isFavourite("2001"));
        assertEquals("notfavorita", star.getTag());

        SqlData db = new SqlData(app);
        db.newUser("Ana", "ana@example.pt", "uid-stops");
        db.close();
        // The sign-up call goes to the server, and its answer is what stores a token; the wait
        // below ends only once the local user has one.
        AppSingleton.getInstance(app).addToRequestQueue(Services.setNewUser(app, "Ana", "ana@example.pt", "uid-stops"), "newUser");
        waitFor(() -> { SqlData d = new SqlData(app); boolean t = d.userWithToken(); d.close(); return t; });
        // This third tap marks the stop again, and now that a user is signed in the favourite is
        // also uploaded.
        star.performClick();
        // Each check of the condition posts to SetNewUser again, so the wait sees the server's
        // current record every time.
        waitFor(() -> serverUser("uid-stops").contains("\"vPar\":1"));
        assertTrue(serverUser("uid-stops").contains("\"CodPar\":\"2001\""));
    }

    @Test
    public void n8_stopHeaderButtonOpensTheStopTimetable() throws Exception {
        StopsActivity a = openWithRows(at(CG));
        // The header's timetable button opens the timetable for the whole stop, as opposed to the
        // line title in n9.
        row(a, 0).findViewById(R.id.ivHorPar).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(HorariosParagemActivity.class.getName(), i.getComponent().getClassName());
        Bundle e = i.getExtras();
        assertEquals("2001", e.getString("codPar"));
        assertEquals("Campo Grande (CG) - Metro", e.getString("parNome"));
        assertEquals(2, e.getInt("codOp"));
        assertEquals(2, e.getInt("modo"));
        assertEquals("StopsAct", e.getString("parentAct"));
        assertEquals(CG[0], e.getDouble("lat1"), 1e-9);
        assertEquals("Aqui", e.getString("morada1"));
        // The intent is then used to really start HorariosParagemActivity, to check that the
        // screen reads the operator and stop name from its extras.
        HorariosParagemActivity h = start(Robolectric.buildActivity(HorariosParagemActivity.class, i));
        assertEquals("Metro", text(h.getWindow().getDecorView(), R.id.tvNomeOperador));
        assertEquals("Campo Grande (CG) - Metro", text(h.getWindow().getDecorView(), R.id.tvNomePar));
    }

    @Test
    public void n9_lineNameOpensTheLineTimetableAtThisStop() throws Exception {
        StopsActivity a = openWithRows(at(CG));
        Paragens p = rows(a).get(0);
        row(a, 0).findViewById(R.id.tvTitulo).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(HorariosCarreiraActivity.class.getName(), i.getComponent().getClassName());
        Bundle e = i.getExtras();
        assertEquals(2, e.getInt("codOp"));
        // CodCarr is kept as text in Paragens but passed to the timetable as an int.
        assertEquals(Integer.parseInt(p.CodCarr), e.getInt("codCarr"));
        assertEquals(p.Nome_Carreira, e.getString("carrNome"));
        assertEquals("2001", e.getString("codPar"));
        assertEquals(p.Hora, e.getString("horaPar"));
        assertEquals("StopsAct", e.getString("parentAct"));
        assertEquals(CG[1], e.getDouble("lon1"), 1e-9);
    }

    @Test
    public void n10_markerTapBringsItsRowsToTheTop_streetViewAndRowTap() throws Exception {
        StopsActivity a = openWithRows(at(CS));
        // Before the marker tap, the first row belongs to stop 2010.
        assertEquals("2010", rows(a).get(0).CodPar);
        Marker boat = null;
        for (Marker m : markers(a)) if ("Cais do Sodré (TCS)".equals(m.getSnippet())) boat = m;
        // onMarkerClick is called directly, since the map draws nothing that could be tapped.
        a.onMarkerClick(boat);
        idle();
        // The tapped stop's rows move to the top, and the bound row shows its code.
        assertEquals("4001", rows(a).get(0).CodPar);
        assertEquals("4001", text(row(a, 0), R.id.tvCodPar));
        View sv = a.findViewById(R.id.bt_streetview);
        assertEquals(View.VISIBLE, sv.getVisibility());
        sv.performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(boat.getPosition().latitude, i.getDoubleExtra("lat1", 0), 1e-9);
        StreetViewActivity s = start(Robolectric.buildActivity(StreetViewActivity.class, i));
        // Up navigation from Street View leads back to StopsActivity.
        assertEquals(StopsActivity.class.getName(), s.getSupportParentActivityIntent().getComponent().getClassName());
        // A tap on empty map hides the Street View button again.
        a.onMapClick(new LatLng(CS[0], CS[1]));
        assertEquals(View.GONE, sv.getVisibility());

        int last = rows(a).size() - 1;
        ((RecyclerView) a.findViewById(R.id.rvStops)).scrollToPosition(last);
        idle();
        row(a, last).performClick();
        // Tapping a row moves the camera to that row's stop.
        assertEquals(rows(a).get(last).Lat, map(a).getCameraPosition().target.latitude, 1e-9);
    }

    @Test
    public void n11_bottomBarOpensTheOtherTabsWithThePoint() throws Exception {
        StopsActivity a = open(at(CG));
        // Each entry is {button id name, expected activity, extra holding the latitude}; the info
        // screen reads lat1, while the other two read lat.
        String[][] tabs = {{"btNavPercursos", MainActivity.class.getName(), "lat"},
                {"btNavHorarios", HorariosActivity.class.getName(), "lat"}, {"btNavInfo", TarifariosActivity.class.getName(), "lat1"}};
        Intent i = null;
        for (String[] t : tabs) {
            // The id is looked up by its name at run time, so the table can name buttons as
            // strings.
            a.findViewById(a.getResources().getIdentifier(t[0], "id", a.getPackageName())).performClick();
            i = shadowOf(a).getNextStartedActivity();
            assertEquals(t[1], i.getComponent().getClassName());
            assertEquals(CG[0], i.getDoubleExtra(t[2], 0), 1e-9);
        }
        // i is still the info screen's intent from the last loop pass; its stops button must hand
        // the point and morada1 back unchanged.
        TarifariosActivity info = start(Robolectric.buildActivity(TarifariosActivity.class, i));
        info.findViewById(R.id.btNavParagens).performClick();
        Intent back = shadowOf(info).getNextStartedActivity();
        assertEquals(CG[0], back.getDoubleExtra("lat1", 0), 1e-9);
        assertEquals("Aqui", back.getStringExtra("morada1"));
    }

    @Test
    public void n12_helpTipsOnceFromTheTimetableButtonThenTheMapAndTheBikesTab() throws Exception {
        SqlData db = new SqlData(app);
        // showHelp set to 1 turns the help tips on before the activity opens.
        db.UpdPreference("showHelp", 1);
        db.close();
        StopsActivity a = openWithRows(at(CG));
        String[] tips = {a.getString(R.string.Help_Stops_BtHorComplParagem), a.getString(R.string.Help_Stops_BtMapa),
                a.getString(R.string.Help_Stops_Bikes)};
        // The tips come in this fixed order, one popup at a time; dismissing each lets the next
        // one show.
        for (String tip : tips) {
            idle();
            PopupWindow p = shadowOf(app).getLatestPopupWindow();
            assertTrue(tip, find(p.getContentView(), tip));
            p.dismiss();
        }
        // After all three tips, a second StopsActivity adds no new popup, so each tip shows only
        // once.
        PopupWindow last = shadowOf(app).getLatestPopupWindow();
        openWithRows(at(CS));
        idle();
        assertEquals(last, shadowOf(app).getLatestPopupWindow());
    }

    @Test
    public void n13_failureShowsAMessage_andTheNextSearchStillRuns() throws Exception {
        String base = AppTestSupport.startServer();
        // Only the requests made while the activity starts go to the unreachable address on port
        // 1; the address is switched back right after, so later requests reach the server.
        System.setProperty("pt.dravalor.transporlis2.api", "http://127.0.0.1:1/");
        StopsActivity a = open(at(CG));
        System.setProperty("pt.dravalor.transporlis2.api", base);
        waitFor(() -> shows(a, a.getString(R.string.no_internet_connection)));
        // The progress bar is hidden again after the failure.
        assertEquals(View.GONE, a.findViewById(R.id.pbar).getVisibility());
        a.onCameraMoveStarted(GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE);
        map(a).moveCamera(CameraUpdateFactory.newLatLng(new LatLng(CS[0], CS[1])));
        // A pan after the failure still loads Cais do Sodré, so one failed request does not block
        // the next search.
        waitFor(() -> "Cais do Sodré (CS)".equals(first(a)));
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void emptyNearSearch_radiusGrowsToTheNearestStop_thenTheTimeWindowBy15UpTo60() throws Exception {
        AppTestSupport.clockAt(6, 0);
        StopsActivity a = openWithRows(at(EAST_OF_OLAIAS));
        // The radius starts at 100 m and grows until it reaches the nearest stop, 2026, ending
        // near 753 m.
        assertEquals(753, circle(a).getRadius(), 1);
        assertEquals(set("2026"), each(rows(a), p -> p.CodPar));
        // With the clock at 06:00, the first 30-minute window finds nothing, so it grows by 15 to
        // 45: every departure is after 06:30 and no later than 06:45.
        for (Paragens p : rows(a)) assertTrue(p.Hora, p.Hora.compareTo("06:30") > 0 && p.Hora.compareTo("06:45") <= 0);

        AppTestSupport.clockAt(3, 0);
        StopsActivity b = open(at(EAST_OF_OLAIAS));
        // At 03:00 even the widest window finds nothing: nmin ends at its top value of 60 and no
        // rows are shown.
        waitFor(() -> shows(b, b.getString(R.string.noResults)));
        assertTrue(rows(b).isEmpty());
        assertEquals(60, (int) field(b, "nmin"));

        StopsActivity c = open(at(SEA));
        waitFor(() -> shows(c, c.getString(R.string.noResults)));
        // Still at 03:00 but with no stop in reach, the radius stays at 100 and nmin at its
        // starting 30, so neither widening step runs.
        assertEquals(100, circle(c).getRadius(), 0);
        assertEquals(30, (int) field(c, "nmin"));
    }

    @Test
    public void rowsOfOneStopShareOneHeader_distanceShownUnlessZero() throws Exception {
        StopsActivity a = openWithRows(at(CS));
        List<Paragens> r = rows(a);
        // Cais do Sodré's first rows are stop 2010, then two rows of stop 1005.
        assertEquals(Arrays.asList("2010", "1005"), Arrays.asList(r.get(0).CodPar, r.get(1).CodPar));
        assertEquals(View.VISIBLE, row(a, 0).findViewById(R.id.clHeader).getVisibility());
        // Stop 2010 is zero metres away, so its distance text is blank, while row 1 shows "N m".
        assertEquals("", text(row(a, 0), R.id.tvDistance));
        assertEquals(View.VISIBLE, row(a, 1).findViewById(R.id.clHeader).getVisibility());
        assertEquals(r.get(1).Distance + " m", text(row(a, 1), R.id.tvDistance));
        assertEquals("1005", r.get(2).CodPar);
        // Row 2 belongs to the same stop as row 1, so its header is GONE and only the first row of
        // a stop shows one.
        assertEquals(View.GONE, row(a, 2).findViewById(R.id.clHeader).getVisibility());
    }

    @Test
    public void paragensModeAndNameRules() {
        Paragens p = new Paragens();
        // getModo follows CodOp ("13" gives "3", "2" gives "2", none gives "0"), while getModoInt
        // follows CodModo.
        assertEquals("0", p.getModo());
        p.CodOp = "13";
        assertEquals("3", p.getModo());
        p.CodOp = "2";
        assertEquals("2", p.getModo());
        p.CodModo = "8";
        assertEquals(8, p.getModoInt());
        p.CodModo = "2";
        p.Nome_Paragem = "Rossio";
        p.Nome_Carreira = "Linha Verde";
        // Without Cod_Paragem and Operador the names are bare; once both are set, the code goes in
        // brackets and the operator is appended.
        assertEquals("Rossio", p.getNomeCodigoParagem());
        assertEquals("Linha Verde", p.getNomeCarreiraOperador());
        p.Cod_Paragem = "RO";
        p.Operador = "Metro";
        assertEquals("Rossio (RO)", p.getNomeCodigoParagemOnMap());
        assertEquals("Rossio (RO) - Metro", p.getNomeCodigoOperadorParagem());
        assertEquals("Linha Verde (Metro)", p.getNomeCarreiraOperador());
        assertEquals(-1, p.getIcoType());

        // For mode 8, the map title adds Nome_Carreira on a second line.
        p.CodModo = "8";
        p.Nome_Carreira = "2 bicicletas disponíveis / 9 docas";
        assertEquals("Rossio\n2 bicicletas disponíveis / 9 docas", p.getNomeCodigoParagemOnMap());
        assertEquals(p.Nome_Carreira, p.getNomeCarreiraOperadorBikes(RuntimeEnvironment.getApplication()));
        // Each pair is {CarrNum, expected icon type}; the text "?" gives the same type as "3".
        String[][] bikes = {{"0", "0"}, {"2", "1"}, {"3", "2"}, {"?", "2"}};
        for (String[] b : bikes) {
            p.CarrNum = b[0];
            assertEquals(Integer.parseInt(b[1]), p.getIcoType());
        }
    }

    @Test
    public void aRecycledStopRowShowsNoDistanceForAStopAtZeroMetres() throws Exception {
        StopsActivity a = openWithRows(at(CS));
        RecyclerView rv = a.findViewById(R.id.rvStops);
        StopsAdapter ad = (StopsAdapter) rv.getAdapter();
        // One holder is bound first to row 1 and then to row 0, as a recycled view would be, so
        // the "N m" text from row 1 must be cleared when row 0 is bound.
        StopsAdapter.ViewHolder h = ad.onCreateViewHolder(rv, 0);
        ad.onBindViewHolder(h, 1);
        assertEquals(rows(a).get(1).Distance + " m", text(h.itemView, R.id.tvDistance));
        ad.onBindViewHolder(h, 0);
        assertEquals("", text(h.itemView, R.id.tvDistance));
    }

    // ---------------------------------------------------------------- helpers

    private Intent at(double[] p) {
        // Every StopsActivity opened through at() has morada1 "Aqui", which n8 and n11 expect to
        // see passed on.
        return new Intent(app, StopsActivity.class).putExtra("lat1", p[0]).putExtra("lon1", p[1]).putExtra("morada1", "Aqui");
    }

    private <T extends Activity> T start(ActivityController<T> c) {
        // Registered before setup, so tearDown also reaches a controller whose setup or later
        // steps failed.
        open.add(c);
        c.setup();
        idle();
        return c.get();
    }

    private StopsActivity open(Intent i) {
        return start(Robolectric.buildActivity(StopsActivity.class, i));
    }

    private StopsActivity openWithRows(Intent i) throws InterruptedException {
        StopsActivity a = open(i);
        // The adapter is null or empty until the first search answer is bound.
        waitFor(() -> !rows(a).isEmpty());
        return a;
    }

    /**
     * Returns the manager so a test can send a fix only after its activity has started.
     */
    private LocationManager locationOn() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return lm;
    }

    private static void fix(LocationManager lm, double[] p) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(p[0]);
        l.setLongitude(p[1]);
        l.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(l);
    }

    private static void idle() {
        // Advances the main looper's clock by 100 ms, so tasks posted with a delay inside that
        // span run too, not just those already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Types "Rossio", waits for its two stop suggestions and gives the position of Rossio (RO), stop 2008. */
    private static int rossio(AutoCompleteTextView et) throws InterruptedException {
        et.setText("Rossio");
        waitFor(() -> et.getAdapter().getCount() > 1);
        // The two suggestions come in no fixed order, so Rossio (RO) is found by its code 2008.
        return "2008".equals(((Paragens) et.getAdapter().getItem(0)).CodPar) ? 0 : 1;
    }

    /**
     * Polls for up to 10 000 ms, then idles once more so work posted by the last answer runs, and
     * finally asserts, so a timeout fails the test.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        AppTestSupport.idleMainUntil(done, 10_000);
        idle();
        assertTrue(done.getAsBoolean());
    }

    private static void tab(StopsActivity a, int n) {
        ((TabLayout) a.findViewById(R.id.tabs)).getTabAt(n).select();
        idle();
    }

    private static List<Paragens> rows(StopsActivity a) {
        // Before the first answer the RecyclerView may have no adapter, so rows() gives an empty
        // list instead of failing.
        RecyclerView.Adapter<?> ad = ((RecyclerView) a.findViewById(R.id.rvStops)).getAdapter();
        return ad == null ? Collections.<Paragens>emptyList() : ((StopsAdapter) ad).getData();
    }

    private static String first(StopsActivity a) {
        // Gives null while there are no rows, so the equals checks in polls stay false until
        // results arrive.
        return rows(a).isEmpty() ? null : rows(a).get(0).getNomeCodigoParagem();
    }

    private static View row(StopsActivity a, int pos) {
        // Throws NullPointerException for a row that is not laid out; the tall h1200dp screen lets
        // more rows fit.
        return ((RecyclerView) a.findViewById(R.id.rvStops)).findViewHolderForAdapterPosition(pos).itemView;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static <T> Set<T> each(List<Paragens> l, Function<Paragens, T> f) {
        // A TreeSet drops order and duplicates and needs values that compare with one another.
        Set<T> s = new TreeSet<>();
        for (Paragens p : l) s.add(f.apply(p));
        return s;
    }

    @SafeVarargs
    private static <T> Set<T> set(T... v) {
        return new TreeSet<>(Arrays.asList(v));
    }

    private static GoogleMap map(StopsActivity a) {
        GoogleMap[] m = new GoogleMap[1];
        ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(g -> m[0] = g);
        shadowOf(Looper.getMainLooper()).idle();
        return m[0];
    }

    /** What the map stand-in holds (it draws nothing). */
    private static List<Marker> markers(StopsActivity a) {
        // Copied into a new list from the map's marcadores field.
        return new ArrayList<>(field(map(a), "marcadores"));
    }

    private static Marker marker(StopsActivity a, String title) {
        for (Marker m : markers(a)) if (title.equals(m.getTitle())) return m;
        return null;
    }

    private static Set<String> snippets(StopsActivity a) {
        Set<String> s = new TreeSet<>();
        for (Marker m : markers(a)) if (m.getSnippet() != null) s.add(m.getSnippet());
        return s;
    }

    private static int icon(Marker m) {
        // The drawable resource id is read through the marker's opcoes, its icone and that icon's
        // recurso.
        return field(field(field(m, "opcoes"), "icone"), "recurso");
    }

    private static Circle circle(StopsActivity a) {
        List<Circle> c = field(map(a), "circulos");
        // The most recently added circle is taken as the current search circle.
        return c.get(c.size() - 1);
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object o, String name) {
        try {
            // getDeclaredField looks only at the object's own runtime class, not its superclasses,
            // so the field must be declared there.
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(o);
        } catch (ReflectiveOperationException e) {
            // A missing field fails the test with the reflection error as its cause.
            throw new AssertionError(e);
        }
    }

    private static boolean shows(Activity a, String text) {
        return find(a.getWindow().getDecorView(), text);
    }

    private static boolean find(View v, String text) {
        // contentEquals compares with any CharSequence, styled text included; unlike collect in
        // StartApp, this walk also looks inside views that are not visible.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return true;
        if (v instanceof ViewGroup)
            for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) if (find(((ViewGroup) v).getChildAt(k), text)) return true;
        return false;
    }

    private boolean isFavourite(String codPar) {
        SqlData db = new SqlData(app);
        boolean f = db.isParFavorito(codPar);
        db.close();
        return f;
    }

    /** The server's record of a user, as its sign-up call answers it. */
    private static String serverUser(String uid) {
        try {
            // Posts the uid as a form body to SetNewUser at the server's base address and returns
            // the whole reply.
            HttpURLConnection c = (HttpURLConnection) new URL(AppTestSupport.startServer() + "SetNewUser").openConnection();
            c.setDoOutput(true);
            try (OutputStream o = c.getOutputStream()) {
                o.write(("uid=" + uid).getBytes(StandardCharsets.UTF_8));
            }
            try (Scanner s = new Scanner(c.getInputStream(), "UTF-8")) {
                // With \A as the delimiter, next() returns the whole stream as one token.
                return s.useDelimiter("\\A").next();
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void anEarlierStopsLateAnswerDoesNotReplaceTheDeparturesOfTheStopChosenAfterIt() throws Exception {
        StopsActivity a = openWithRows(at(CG));
        AutoCompleteTextView et = a.findViewById(R.id.et_pesquisas);
        int k = rossio(et);
        // The code of the other Rossio suggestion, whose late answer must not show.
        String other = ((Paragens) et.getAdapter().getItem(1 - k)).CodPar;
        // Rossio (RO) is chosen while the other stop's answer waits on the main looper, so that answer comes first.
        AppTestSupport.answerHeld(a, "=" + other, () -> et.getOnItemClickListener().onItemClick(null, null, 1 - k, 1 - k));
        et.getOnItemClickListener().onItemClick(null, null, k, k);
        // The second check runs while the tasks run, so the test fails if the other stop's rows
        // ever appear, not only if they are there at the end.
        AppTestSupport.runTasksUntil(() -> each(rows(a), p -> p.CodPar).equals(set("2008")),
                () -> assertFalse(each(rows(a), p -> p.CodPar).contains(other)), 10_000);
        assertEquals(set("2008"), each(rows(a), p -> p.CodPar));
    }
}
