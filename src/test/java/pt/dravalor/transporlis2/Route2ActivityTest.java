/*
 * Drives Route2Activity, the screen for one planned route, through Robolectric using routes really
 * planned by Route1Activity or hand-built route JSON. Most tests reach the screen by opening
 * Route1Activity, tapping its first suggestion and opening the intent it starts. They then act
 * through clicks, simulated GPS fixes and the dialogs and snackbars that appear. Map lines and
 * markers are read by reflection from the map object. Each fix advances the main looper clock by
 * six seconds, so a test's fixes arrive in order and spaced in time. The shared date formats must
 * keep the default time zone, so the one test that moves the zone restores it afterwards.
 */
package pt.dravalor.transporlis2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.content.pm.PackageManager;
import android.location.*;
import android.os.*;
import android.view.*;
import android.widget.*;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.*;
import com.google.android.gms.maps.model.*;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.net.*;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the GO button draws its text into a bitmap
public class Route2ActivityTest {
    /**
     * Application context used for the location service, the database helper and crafted intents.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Shared by every test: DIA formats dates as the screen's dataP extra (dd-MM-yyyy) and HORA
     * formats clock times as horaP (HH:mm). The last test changes HORA's zone, so a test that
     * leaves it changed would skew every later expected time.
     */
    private static final SimpleDateFormat DIA = new SimpleDateFormat("dd-MM-yyyy", Locale.UK), HORA = new SimpleDateFormat("HH:mm", Locale.UK);

    @Before
    public void setUp() throws Exception {
        // Started before each test so the planner requests and the serverUser check below have a
        // server to answer.
        AppTestSupport.startServer();
        // With fine location granted and the GPS provider enabled, fixes sent by goTo reach the
        // activity. One test revokes the grant to check the late-grant path.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** Plans Cais do Sodré - Gare do Oriente in Route1Activity and taps the first alternative. */
    private static Intent fromPlanner(Intent plan) throws Exception {
        // setup() runs the planner through create, start and resume, so it sends its request as it
        // would on screen.
        Route1Activity r1 = Robolectric.buildActivity(Route1Activity.class, plan).setup().get();
        RecyclerView rv = r1.findViewById(R.id.rvSuggestedRoutes);
        AppTestSupport.idleMainUntil(() -> rv.getChildCount() > 0, 10_000);
        rv.getChildAt(0).performClick();
        // This started intent carries rte_json and the place extras, the same input Route2Activity
        // gets in the app.
        return shadowOf(r1).getNextStartedActivity();
    }

    private static Route2Activity open(Intent i) throws Exception {
        Route2Activity a = Robolectric.buildActivity(Route2Activity.class, i).setup().get();
        // The tests treat rts_col becoming non-null as the screen having loaded its route. After
        // two seconds the helper stops waiting.
        AppTestSupport.idleMainUntil(() -> a.rts_col != null, 2_000);
        return a;
    }

    private static Routes route(Intent i) {
        // Parses the route the planner passed on, so tests can compare the screen with the data it
        // was given.
        return new Gson().fromJson(i.getStringExtra("rte_json"), Routes.class);
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the runtime class, so the named field must be declared
        // there and not inherited. A missing name throws NoSuchFieldException and fails the test.
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o);
    }

    private static GoogleMap map(Route2Activity a) {
        // A one-slot array lets the callback lambda store the map, because a captured local must
        // be effectively final.
        GoogleMap[] m = new GoogleMap[1];
        ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(g -> m[0] = g);
        // The getMapAsync callback runs only when the main looper is idled. Without this the
        // method would return null.
        shadowOf(Looper.getMainLooper()).idle();
        return m[0];
    }

    /** A new fix, 6 s after the last one. */
    private void goTo(LatLng p) {
        // Advancing the clock first also runs anything the activity scheduled within those
        // seconds, before the new fix arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(p.latitude);
        l.setLongitude(p.longitude);
        // Both time stamps are read after the advance, so the fix carries the current simulated
        // time and is the newest one.
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        // Delivers the fix to the activity's listeners before the test checks the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String ll(LatLng p) {
        // Positions compare as text, so "38.7 -9.2" equals any LatLng whose coordinates print the
        // same way.
        return p.latitude + " " + p.longitude;
    }

    static String text(Route2Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void t1_showsTheChosenRouteSummarySectionsAndMap() throws Exception {
        Intent i = fromPlanner(Route1ActivityTest.fromMain());
        Routes r = route(i);
        Route2Activity a = open(i);
        assertEquals("Cais do Sodré > Gare do Oriente", text(a, R.id.tv_percurso));
        // Concatenating the four values checks travel time, price, CO2 and distance in one
        // assertion. The order on both sides must match.
        assertEquals(r.getTravelTime() + r.getPrice() + r.getCO2() + r.getDistanceKm(),
                text(a, R.id.tv_tempoTotal) + text(a, R.id.tv_custoTotal) + text(a, R.id.tv_co2) + text(a, R.id.tv_dist));
        // The summary list has one row for each route section.
        assertEquals(r.RouteSections.length, ((RecyclerView) a.findViewById(R.id.lstTextResumoCalc)).getAdapter().getItemCount());
        // a line per section in its mode's colour, a marker at each ride's start, camera on the route's box
        GoogleMap m = map(a);
        List<Object> linhas = field(m, "linhas");
        List<Marker> marcas = field(m, "marcadores");
        // Indexed by the section's mode number, so mode "0" uses midnightblue and mode "1" uses
        // bleudefrance.
        int[] cores = {R.color.midnightblue, R.color.bleudefrance, R.color.redviolet, R.color.lightseagreen, R.color.portlandorange};
        for (RouteSection s : r.RouteSections) {
            // A mode "0" section counts as having its marker from the start, so only the other
            // sections must have a marker at their start point.
            boolean linha = false, marca = s.getModo().equals("0");
            for (Object l : linhas) linha |= (int) field(l, "cor") == a.getColor(cores[Integer.parseInt(s.getModo())]);
            // A marker matches only if it sits at the section's start point and its snippet equals
            // the section's description.
            for (Marker k : marcas) marca |= ll(k.getPosition()).equals(ll(s.getStartPoint())) && s.Description.equals(k.getSnippet());
            assertTrue(s.Description, linha && marca);
        }
        assertTrue(marcas.stream().anyMatch(k -> "Partida".equals(k.getTitle()) && k.getPosition().latitude == Route1ActivityTest.LAT_A));
        // The camera is expected at the centre of the route's box. For latitudes 38.70 and 38.74
        // that gives 38.72.
        assertEquals(ll(new LatLng((r.Extents.Coord1.Lat + r.Extents.Coord2.Lat) / 2, (r.Extents.Coord1.Lon + r.Extents.Coord2.Lon) / 2)),
                ll(m.getCameraPosition().target));
    }

    @Test
    public void t2_guidedTripStepsWithGoPrevNextAndThePosition() throws Exception {
        Intent i = fromPlanner(Route1ActivityTest.fromMain());
        RouteSection[] s = route(i).RouteSections;
        int n = s.length;
        Route2Activity a = open(i);
        // The user stands at the first section's start before GO.
        goTo(s[0].getStartPoint());
        a.findViewById(R.id.fabGO).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.painel_separador).getVisibility());
        assertEquals("1 / " + n, text(a, R.id.tv_routestep));
        RecyclerView lista = a.findViewById(R.id.lstTextResumoCalc);
        // While guided, the list shows a single row, the current step.
        assertEquals(1, lista.getAdapter().getItemCount());
        a.findViewById(R.id.ib_next_step).performClick();
        assertEquals("2 / " + n, text(a, R.id.tv_routestep));
        a.findViewById(R.id.ib_prev_step).performClick();
        // The first back press returns to step 1. The second leaves guided mode, so the step panel
        // hides and the list shows every section again.
        a.findViewById(R.id.ib_prev_step).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.painel_separador).getVisibility());
        assertEquals(n, lista.getAdapter().getItemCount());

        // GO near the start follows the position; entering a later section's start shows its step,
        // and steps never go back
        a.findViewById(R.id.fabGO).performClick();
        // A point on no section start checks only that the camera follows the fix, tilted 30
        // degrees.
        goTo(new LatLng(38.70, -9.20));
        assertEquals("38.7 -9.2", ll(map(a).getCameraPosition().target));
        assertEquals(30, map(a).getCameraPosition().tilt, 0);
        goTo(s[n - 1].getStartPoint());
        assertEquals(n + " / " + n, text(a, R.id.tv_routestep));
        // Going back to an earlier section's start leaves the step at n, so the step only moves
        // forward.
        goTo(s[1].getStartPoint());
        assertEquals(n + " / " + n, text(a, R.id.tv_routestep));
    }

    /** The server's copy of the user, as SetNewUser answers. */
    private static String serverUser(String uid) {
        try {
            // setDoOutput(true) makes this a POST. The form body holds only the uid, and the base
            // address comes from a system property.
            HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("pt.dravalor.transporlis2.api") + "SetNewUser").openConnection();
            c.setDoOutput(true);
            c.getOutputStream().write(("uid=" + uid).getBytes(StandardCharsets.UTF_8));
            return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // An empty answer on any error lets idleMainUntil keep polling instead of failing on
            // the first try.
            return "";
        }
    }

    @Test
    public void t3_favouriteRouteIsKeptAndUploadedWhenSignedIn() throws Exception {
        // signed in as MainActivity does it: a USER row, then its token from the server
        new SqlData(app).newUser("Ana", "ana@example.pt", "route2-fav");
        AppSingleton.getInstance(app).addToRequestQueue(Services.setNewUser(app, "Ana", "ana@example.pt", "route2-fav"), "newUser");
        AppTestSupport.idleMainUntil(() -> new SqlData(app).userWithToken(), 10_000);
        Intent i = fromPlanner(Route1ActivityTest.fromMain());
        Route2Activity a = open(i);
        ImageButton estrela = a.findViewById(R.id.ibAdd2Favoritos);
        estrela.performClick();
        // The star's drawable must now be the yellow one.
        assertEquals(R.drawable.yellow_star, shadowOf(estrela.getDrawable()).getCreatedFromResId());
        // Type 5 holds favourite routes, as in SqlDataTest.
        List<Favoritos> favs = new SqlData(app).getFavoritos(null, 5);
        assertEquals("Cais do Sodré > Gare do Oriente", favs.get(0).Nome1 + " > " + favs.get(0).Nome2);
        // The upload is asynchronous, so the test polls the server's user record until it lists
        // the route's destination.
        AppTestSupport.idleMainUntil(() -> serverUser("route2-fav").contains("\"Nome2\":\"Gare do Oriente\""), 10_000);
        assertTrue(serverUser("route2-fav").contains("\"TransportModes\":\"1111\""));
        // already a favourite when the screen opens: the star is on and does nothing
        assertFalse(open(i).findViewById(R.id.ibAdd2Favoritos).isEnabled());
        // The first screen's star is still enabled, so a second tap turns the favourite off,
        // locally and on screen.
        estrela.performClick();
        assertEquals(R.drawable.white_star, shadowOf(estrela.getDrawable()).getCreatedFromResId());
        assertTrue(new SqlData(app).getFavoritos(null, 5).isEmpty());
    }

    @Test
    public void t4_sharesTheRouteAsText() throws Exception {
        Intent i = fromPlanner(Route1ActivityTest.fromMain());
        RouteSection[] s = route(i).RouteSections;
        Route2Activity a = open(i);
        a.findViewById(R.id.ibAdd2Share).performClick();
        Intent e = shadowOf(a).getNextStartedActivity();
        // Action and MIME type are joined into one string so both are checked at once.
        assertEquals(Intent.ACTION_SEND + " text/plain", e.getAction() + " " + e.getType());
        String texto = e.getStringExtra(Intent.EXTRA_TEXT);
        // Each step's text is a header, the section's start time, a dash and its description,
        // followed by a blank line.
        assertTrue(texto.startsWith("Etapa 1: \n" + s[0].BeginDateTime_str + " - " + s[0].Description + "\n\n"));
        assertTrue(texto.contains("Etapa " + s.length + ": \n"));
    }

    private static void pickDate(Route2Activity a, Calendar c) {
        a.findViewById(R.id.ibData).performClick();
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // updateDate takes a zero-based month, matching Calendar.MONTH.
        d.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the dialog's listener update the panel before the test checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks tomorrow's date and 10:00 in the panel's dialogs; returns tomorrow. */
    private static Calendar tomorrowAt10(Route2Activity a) {
        Calendar amanha = Calendar.getInstance();
        // Adding one day to DATE rolls the month and year over when needed.
        amanha.add(Calendar.DATE, 1);
        pickDate(a, amanha);
        a.findViewById(R.id.ibHora).performClick();
        TimePickerDialog t = (TimePickerDialog) ShadowDialog.getLatestDialog();
        t.updateTime(10, 0);
        t.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return amanha;
    }

    @Test
    public void t5_newDateTimeAndArrivalPlanAgain() throws Exception {
        Route2Activity a = open(fromPlanner(Route1ActivityTest.fromMain()));
        a.findViewById(R.id.btChgHPart).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.painel_data_hora).getVisibility());
        // The panel opens with the times the screen was given.
        assertEquals(a.dataP + " " + a.horaP, text(a, R.id.tvData) + " " + text(a, R.id.tvHora));
        Calendar amanha = tomorrowAt10(a);
        TabLayout tabs = a.findViewById(R.id.tabLayout);
        // Tab 1 switches the panel to arrival time.
        tabs.selectTab(tabs.getTabAt(1));
        assertEquals(a.getString(R.string.set_your_arrival_time), text(a, R.id.tvDepartureTime));
        a.findViewById(R.id.btAltDataHoraDone).performClick();

        Intent i = shadowOf(a).getNextStartedActivity();
        // Confirming a changed time hands planning back to a new screen and closes this one.
        assertTrue(a.isFinishing());
        assertEquals(13, i.getIntExtra("tipo", 0));
        String dia = DIA.format(amanha.getTime());
        // getBooleanExtra defaults to true, so a missing flag would fail the "false" check.
        assertEquals(dia + " 10:00 false", i.getStringExtra("dataP") + " " + i.getStringExtra("horaP") + " " + i.getBooleanExtra("isDepartureTime", true));
        // the planner plans again; the new route screen shows that day on its start button
        assertEquals(dia.substring(0, 5), text(open(fromPlanner(i)), R.id.btChgHPart));
    }

    @Test
    public void t6_streetViewOfATappedMarkerAndMapType() throws Exception {
        Route2Activity a = open(fromPlanner(Route1ActivityTest.fromMain()));
        GoogleMap m = map(a);
        List<Marker> marcas = field(m, "marcadores");
        Marker k = marcas.get(marcas.size() - 1);
        // Calls the marker listener directly. The last marker added is used.
        a.onMarkerClick(k);
        a.findViewById(R.id.bt_streetview).performClick();
        Intent sv = shadowOf(a).getNextStartedActivity();
        assertEquals(StreetViewActivity.class.getName(), sv.getComponent().getClassName());
        // The street view screen gets the tapped marker's position as lat1 and lon1.
        assertEquals(ll(k.getPosition()), sv.getDoubleExtra("lat1", 0) + " " + sv.getDoubleExtra("lon1", 0));
        a.onMapClick(new LatLng(38.7, -9.1));
        // A tap on the map away from markers hides the street view button.
        assertEquals(View.GONE, a.findViewById(R.id.bt_streetview).getVisibility());
        a.findViewById(R.id.bt_modomapa_sat).performClick();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, m.getMapType());
        a.findViewById(R.id.bt_modomapa_normal).performClick();
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, m.getMapType());
    }

    static String leg(Calendar c, int from, int min, String mode, String opId, double la, double lo, double la2, double lo2) {
        // Clones keep the caller's Calendar unchanged.
        Calendar b = (Calendar) c.clone(), e = (Calendar) c.clone();
        b.add(Calendar.MINUTE, from);
        e.add(Calendar.MINUTE, from + min);
        // Single quotes keep the JSON readable in Java and become double quotes at the end. With c
        // at 08:15, from 0 and min 12 the leg reads 08:15 to 08:27 with TravelTime 00:12:00, and
        // its coordinate list is one line from the start point to the end point.
        return ("{'BeginDateTime_str':'" + HORA.format(b.getTime()) + "','EndDateTime_str':'" + HORA.format(e.getTime()) + "','TravelMode':'"
                + mode + "','Distance':500,'WaitingTime':'','TravelTime':'00:" + String.format("%02d", min) + ":00','Description':'" + mode
                + "','OperatorId':'" + opId + "','OperatorName':'" + mode + "','OperatorRoute':'Linha Verde','TempoReal':'0','CoordsList':[[{'Lat':"
                + la + ",'Lon':" + lo + "},{'Lat':" + la2 + ",'Lon':" + lo2 + "}]]}").replace('\'', '"');
    }

    /** A 10 min walk to a metro leg leaving in rideIn minutes, with what Route1Activity sends. */
    private Intent crafted(int rideIn) {
        Calendar c = Calendar.getInstance(), ride = Calendar.getInstance();
        // c is when the walk starts, ten minutes before the ride. crafted(5) gives a walk that
        // began five minutes ago and a ride in five minutes.
        c.add(Calendar.MINUTE, rideIn - 10);
        ride.add(Calendar.MINUTE, rideIn);
        // The walk ends at the metro leg's start, so the two legs join.
        String json = "{\"TravelTime_str\":\"30min\",\"Extents\":{\"Coord1\":{\"Lat\":38.7,\"Lon\":-9.15},\"Coord2\":{\"Lat\":38.74,\"Lon\":-9.13}},\"RouteSections\":[" + leg(c, 0, 10, "Pedestrian", "0", 38.70, -9.15, 38.706, -9.1446)
                + "," + leg(c, 10, 20, "Underground", "2", 38.706, -9.1446, 38.7371, -9.1336) + "]}";
        // dataP is the ride's day, while horaP is the walk's start time.
        return new Intent(app, Route2Activity.class).putExtra("rte_json", json).putExtra("lat1", 38.70).putExtra("lon1", -9.15)
                .putExtra("morada1", "A").putExtra("lat2", 38.7371).putExtra("lon2", -9.1336).putExtra("morada2", "B")
                .putExtra("dataP", DIA.format(ride.getTime())).putExtra("horaP", HORA.format(c.getTime()));
    }

    @Test
    public void recalculationIsOfferedAtTheStartOnlyWithinTheFirstLegWindow() throws Exception {
        Route2Activity a = open(crafted(60));
        // The fix is at the walk's start point. With the walk 50 minutes away, no snackbar is
        // shown.
        goTo(new LatLng(38.70, -9.15));
        assertNull(a.findViewById(com.google.android.material.R.id.snackbar_text));

        a = open(crafted(5));
        goTo(new LatLng(38.70, -9.15));
        assertEquals(a.getString(R.string.time_out_recalc), text(a, com.google.android.material.R.id.snackbar_text));
        // Read before the tap. If the minute changes during the tap, the later value is accepted
        // too.
        String antes = inMinutes(11);
        a.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Route1Activity.class.getName(), i.getComponent().getClassName());
        assertTrue(a.isFinishing());
        // a new plan (tipo 13) from now + the walk (10 min) + 1 min
        String h = i.getStringExtra("dataP") + " " + i.getStringExtra("horaP");
        assertTrue(h, i.getIntExtra("tipo", 0) == 13 && (h.equals(antes) || h.equals(inMinutes(11))));
    }

    private static String inMinutes(int m) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, m);
        return DIA.format(c.getTime()) + " " + HORA.format(c.getTime());
    }

    /** What the start button shows for a plan starting in startIn minutes, its ride 10 minutes later. */
    private static String startButton(int startIn, String today) {
        // The ride comes ten minutes after the start, and its day decides whether the button shows
        // a date.
        String ride = inMinutes(startIn + 10);
        // substring(0, 5) keeps dd-MM.
        if (!ride.startsWith(DIA.format(new Date()))) return ride.substring(0, 5);
        // substring(11) keeps HH:mm. For a start at 14:30 on the same day, the result is "14:30".
        return today != null ? today : inMinutes(startIn).substring(11);
    }

    @Test
    public void startTimePanelChecksTheDate() throws Exception {
        // a start more than 15 minutes ahead shows its time on the button, another day its date
        String esperado = startButton(30, null); // read at the same minute as the plan is made
        // crafted(40) starts 30 minutes ahead, beyond 15, so the button shows the time.
        Route2Activity a = open(crafted(40));
        assertEquals(esperado, text(a, R.id.btChgHPart));
        // crafted(20) starts ten minutes ahead, so the button shows the partir_agora text unless
        // the ride falls on the next day.
        assertEquals(startButton(10, a.getString(R.string.partir_agora)), text(open(crafted(20)), R.id.btChgHPart));

        a.findViewById(R.id.btChgHPart).performClick();
        View feito = a.findViewById(R.id.btAltDataHoraDone);
        Calendar ontem = Calendar.getInstance();
        ontem.add(Calendar.DATE, -1);
        pickDate(a, ontem);
        // A past date disables the confirm button and shows the alert.
        assertFalse(feito.isEnabled());
        assertEquals(View.VISIBLE, a.findViewById(R.id.tvAlertaDataPassada).getVisibility());
        ((ViewGroup) feito.getParent()).getChildAt(0).performClick(); // "Agora"
        assertTrue(feito.isEnabled());
        assertEquals(View.GONE, a.findViewById(R.id.tvAlertaDataPassada).getVisibility());
        // Resetting to now also puts today's date in the panel.
        assertEquals(DIA.format(new Date()), text(a, R.id.tvData));
        // unchanged date and time: the panel closes and nothing is planned
        a.findViewById(R.id.btChgHPart).performClick();
        feito.performClick();
        assertEquals(View.GONE, a.findViewById(R.id.painel_data_hora).getVisibility());
        // With nothing changed, no new plan is started.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void sectionTimesModesAndSummaryFormats() {
        Calendar c = Calendar.getInstance();
        c.set(2026, 0, 1, 8, 15);
        RouteSection s = new Gson().fromJson(leg(c, 0, 12, "Bus", "41", 38.7, -9.1, 38.8, -9.2), RouteSection.class);
        // Times are read from HH:mm as milliseconds of the day. 08:15 gives 8 × 3,600,000 + 15 ×
        // 60,000 = 29,700,000. 08:27 gives 30,420,000, and the 12 minutes between them give
        // 720,000.
        assertEquals(29_700_000L + " " + 30_420_000L + " " + 720_000L, s.getStartTimeInMillis() + " " + s.getEndTimeInMillis() + " " + s.getTravelTimeInMillis());
        // The empty WaitingTime reads as "0", and this bus leg's mode is "1".
        assertEquals("12 min 12 0 1", s.getTravelTimeMin() + " " + s.getTravelTimeInMin() + " " + s.getWaitingTime() + " " + s.getModo());
        assertEquals("38.8 -9.2", ll(s.getFinishPoint()));
        RouteSection m = new Gson().fromJson(("{'OperatorId':'2','OperatorRoute':'Linha Vermelha','WaitingTime':'01:05','TravelTime':'01:30:00',"
                + "'BeginShortDescription':'Ir até estação Alameda','EndShortDescription':'Sair na Oriente'}").replace('\'', '"'), RouteSection.class);
        // WaitingTime "01:05" is shown as "01h :05min" and is 65 minutes, or 3,900,000 ms.
        // TravelTime "01:30:00" is 90 minutes and is shown as "01:30h".
        assertEquals("red 01h :05min 3900000 90 01:30h", m.getUndergroundColorLine() + " " + m.getWaitingTime() + " " + m.getWaitingTimeInMillis()
                + " " + m.getTravelTimeInMin() + " " + m.getTravelTimeMin());
        assertEquals("estação Alameda > Oriente", m.getBeginShortestDescription() + " > " + m.getEndShortestDescription());
        RouteSection b = new Gson().fromJson("{\"OperatorId\":\"1\",\"OperatorRoute\":\"728 - Restelo - Gare do Oriente\"}", RouteSection.class);
        // The route text is split at the first " - " into the number 728 and the rest.
        assertEquals("728 Restelo - Gare do Oriente false", b.getCarrNum() + " " + b.getShortOperatorRoute() + " " + b.isElectrico());
        Routes r = new Gson().fromJson("{\"Distance\":14927,\"Price\":2.1,\"CO2\":0.123}", Routes.class);
        // 14927 m shows as "14.93Km". CO2 0.123 shows as 123 g, while the next line keeps 1.006 in
        // kilograms.
        assertEquals("14.93Km 2.1€ 123g", r.getDistanceKm() + " " + r.getPrice() + " " + r.getCO2());
        assertEquals("1.006Kg", new Gson().fromJson("{\"CO2\":1.006}", Routes.class).getCO2());
    }

    @Test
    public void aRecycledSectionRowShowsNoLineNumberForABusOutsideMode1() throws Exception {
        Calendar c = Calendar.getInstance();
        Intent i = crafted(60).putExtra("rte_json", "{\"TravelTime_str\":\"30min\",\"Extents\":{\"Coord1\":{\"Lat\":38.7,\"Lon\":-9.15},"
                + "\"Coord2\":{\"Lat\":38.74,\"Lon\":-9.13}},\"RouteSections\":[" + leg(c, 0, 10, "Bus", "41", 38.70, -9.15, 38.706, -9.1446)
                + "," + leg(c, 10, 20, "Bus", "3", 38.706, -9.1446, 38.7371, -9.1336) + "]}");
        RecyclerView rv = open(i).findViewById(R.id.lstTextResumoCalc);
        RoutePercursoAdapter ad = (RoutePercursoAdapter) rv.getAdapter();
        // One holder is created and bound twice, as the list does when it recycles a row.
        RoutePercursoAdapter.ViewHolder h = ad.onCreateViewHolder(rv, 0);
        TextView n = h.itemView.findViewById(R.id.tvNcarr);
        ad.onBindViewHolder(h, 0);
        assertEquals("Linha", n.getText().toString());
        ad.onBindViewHolder(h, 1);
        // After rebinding to the second bus leg, whose OperatorId is "3", the number view stays
        // visible but empty. This checks that rebinding clears the "Linha" left by the first leg.
        assertEquals(View.VISIBLE + " ", n.getVisibility() + " " + n.getText());
    }

    /** crafted(rideIn) as a route computed for now: no date or time extras. */
    private Intent forNow(int rideIn) {
        Intent i = crafted(rideIn);
        // Without dataP and horaP, the screen treats the route as computed for the current time.
        i.removeExtra("dataP");
        i.removeExtra("horaP");
        return i;
    }

    @Test
    public void locationGrantedAfterTheMapStartsPositionAndFences() throws Exception {
        // The screen starts without location permission, so its map comes up with no position.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Route2Activity a = open(crafted(5));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Simulates the user granting the permission after the map has started.
        a.onRequestPermissionsResult(34, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        goTo(new LatLng(38.70, -9.15));
        List<Marker> marcas = field(map(a), "marcadores");
        // The position marker carries the localizacao title at the fix's coordinates. The
        // recalculation offer shows that the first-leg check also started after the late grant.
        assertTrue(marcas.stream().anyMatch(k -> a.getString(R.string.localizacao).equals(k.getTitle()) && ll(k.getPosition()).equals("38.7 -9.15")));
        assertEquals(a.getString(R.string.time_out_recalc), text(a, com.google.android.material.R.id.snackbar_text));
    }

    @Test
    public void pauseAndResumeKeepFollowingTheTrip() throws Exception {
        // Keeps the controller so the same activity can be paused and resumed.
        ActivityController<Route2Activity> c = Robolectric.buildActivity(Route2Activity.class, crafted(5)).setup();
        Route2Activity a = c.get();
        // Same readiness wait as open().
        AppTestSupport.idleMainUntil(() -> a.rts_col != null, 2_000);
        a.findViewById(R.id.fabGO).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        c.pause();
        shadowOf(Looper.getMainLooper()).idle();
        c.resume();
        // the camera follows the position, the first leg's fence offers a recalculation, the next one moves the step
        goTo(new LatLng(38.71, -9.14));
        assertEquals("38.71 -9.14", ll(map(a).getCameraPosition().target));
        goTo(new LatLng(38.70, -9.15));
        assertEquals(a.getString(R.string.time_out_recalc), text(a, com.google.android.material.R.id.snackbar_text));
        goTo(new LatLng(38.706, -9.1446));
        assertEquals("2 / 2", text(a, R.id.tv_routestep));
    }

    @Test
    public void startTimePanelOfAnArrivalRouteForNow() throws Exception {
        // An arrival route with no dataP or horaP.
        Route2Activity a = open(forNow(40).putExtra("isDepartureTime", false));
        a.findViewById(R.id.btChgHPart).performClick();
        assertEquals(a.getString(R.string.set_your_arrival_time), text(a, R.id.tvDepartureTime));
        // the date picker opens on today
        a.findViewById(R.id.ibData).performClick();
        DatePicker p = ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker();
        // getMonth() is zero-based, hence the +1 before comparing with today's dd-MM-yyyy.
        assertEquals(DIA.format(new Date()), String.format(Locale.UK, "%02d-%02d-%04d", p.getDayOfMonth(), p.getMonth() + 1, p.getYear()));
        ShadowDialog.getLatestDialog().dismiss();
        // a new date and time plan the arrival route again
        Calendar amanha = tomorrowAt10(a);
        a.findViewById(R.id.btAltDataHoraDone).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(DIA.format(amanha.getTime()) + " 10:00 false", i.getStringExtra("dataP") + " " + i.getStringExtra("horaP") + " " + i.getBooleanExtra("isDepartureTime", true));
    }

    @Test
    public void firstLegWindowOfARouteForNowIsInLocalTime() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // local time at least 4 hours away from UTC
        AppTestSupport.clockAt(System.currentTimeMillis() / 3_600_000 % 24 < 12 ? 16 : 8, 0);
        // The clock change moves the default zone, and HORA must follow it for crafted times to be
        // local.
        HORA.setTimeZone(TimeZone.getDefault());
        try {
            Route2Activity a = open(forNow(5));
            goTo(new LatLng(38.70, -9.15));
            assertEquals(a.getString(R.string.time_out_recalc), text(a, com.google.android.material.R.id.snackbar_text));
        } finally {
            TimeZone.setDefault(zone);
            HORA.setTimeZone(zone);
        }
    }
}
