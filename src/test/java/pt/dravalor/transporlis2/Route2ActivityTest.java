package pt.dravalor.transporlis2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Route2ActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startServer();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** Plans Cais do Sodré - Gare do Oriente in Route1Activity and taps the first alternative. */
    private Intent fromPlanner() throws Exception {
        Route1Activity r1 = Robolectric.buildActivity(Route1Activity.class, Route1ActivityTest.fromMain()).setup().get();
        RecyclerView rv = r1.findViewById(R.id.rvSuggestedRoutes);
        AppTestSupport.idleMainUntil(() -> rv.getChildCount() > 0, 10_000);
        rv.getChildAt(0).performClick();
        return shadowOf(r1).getNextStartedActivity();
    }

    private static Route2Activity open(Intent i) throws Exception {
        Route2Activity a = Robolectric.buildActivity(Route2Activity.class, i).setup().get();
        AppTestSupport.idleMainUntil(() -> a.rts_col != null, 2_000);
        return a;
    }

    private static Routes route(Intent i) {
        return new Gson().fromJson(i.getStringExtra("rte_json"), Routes.class);
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o);
    }

    private static GoogleMap map(Route2Activity a) {
        GoogleMap[] m = new GoogleMap[1];
        ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(g -> m[0] = g);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return m[0];
    }

    private void goTo(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static String text(Route2Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void t1_showsTheChosenRouteSummarySectionsAndMap() throws Exception {
        Intent i = fromPlanner();
        Routes r = route(i);
        Route2Activity a = open(i);
        assertEquals("Cais do Sodré > Gare do Oriente", text(a, R.id.tv_percurso));
        assertEquals(r.getTravelTime(), text(a, R.id.tv_tempoTotal));
        assertEquals(r.getPrice(), text(a, R.id.tv_custoTotal));
        assertEquals(r.getCO2(), text(a, R.id.tv_co2));
        assertEquals(r.getDistanceKm(), text(a, R.id.tv_dist));
        assertEquals(r.RouteSections.length, ((RecyclerView) a.findViewById(R.id.lstTextResumoCalc)).getAdapter().getItemCount());

        GoogleMap m = map(a);
        List<Object> linhas = field(m, "linhas");
        List<Marker> marcas = field(m, "marcadores");
        int[] cores = {R.color.midnightblue, R.color.bleudefrance, R.color.redviolet, R.color.lightseagreen, R.color.portlandorange};
        for (RouteSection s : r.RouteSections) {
            int cor = a.getColor(cores[Integer.parseInt(s.getModo())]);
            boolean desenhada = false;
            for (Object l : linhas) desenhada |= (int) field(l, "cor") == cor;
            assertTrue(s.getTravelMode(), desenhada);
            if (!s.getModo().equals("0")) {
                boolean marcada = false;
                for (Marker k : marcas) marcada |= k.getPosition().latitude == s.getStartPoint().latitude && s.Description.equals(k.getSnippet());
                assertTrue(s.Description, marcada);
            }
        }
        boolean partida = false;
        for (Marker k : marcas) partida |= "Partida".equals(k.getTitle()) && k.getPosition().latitude == Route1ActivityTest.LAT_A;
        assertTrue(partida);
        LatLng alvo = m.getCameraPosition().target;
        assertEquals((r.Extents.Coord1.Lat + r.Extents.Coord2.Lat) / 2, alvo.latitude, 1e-6);
        assertEquals((r.Extents.Coord1.Lon + r.Extents.Coord2.Lon) / 2, alvo.longitude, 1e-6);
    }

    @Test
    public void t2_guidedTripStepsWithGoPrevNextAndThePosition() throws Exception {
        Intent i = fromPlanner();
        Routes r = route(i);
        int n = r.RouteSections.length;
        Route2Activity a = open(i);
        a.findViewById(R.id.fabGO).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.painel_separador).getVisibility());
        assertEquals("1 / " + n, text(a, R.id.tv_routestep));
        RecyclerView lista = a.findViewById(R.id.lstTextResumoCalc);
        assertEquals(1, lista.getAdapter().getItemCount());
        a.findViewById(R.id.ib_next_step).performClick();
        assertEquals("2 / " + n, text(a, R.id.tv_routestep));
        a.findViewById(R.id.ib_prev_step).performClick();
        a.findViewById(R.id.ib_prev_step).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.painel_separador).getVisibility());
        assertEquals(n, lista.getAdapter().getItemCount());

        // the fences of the later sections move the step forward as the position enters them
        goTo(38.70, -9.20);
        LatLng ultima = r.RouteSections[n - 1].getStartPoint();
        goTo(ultima.latitude, ultima.longitude);
        assertEquals(n + " / " + n, text(a, R.id.tv_routestep));
        assertEquals(View.VISIBLE, a.findViewById(R.id.painel_separador).getVisibility());
        LatLng segunda = r.RouteSections[1].getStartPoint();
        goTo(segunda.latitude, segunda.longitude);
        assertEquals(n + " / " + n, text(a, R.id.tv_routestep));
    }

    private static String signIn(Context app, String uid) throws Exception {
        new SqlData(app).newUser("Ana", uid + "@example.pt", uid);
        AppSingleton.getInstance(app).addToRequestQueue(Services.setNewUser(app, "Ana", uid + "@example.pt", uid), "newUser");
        AppTestSupport.idleMainUntil(() -> new SqlData(app).userWithToken(), 10_000);
        return uid;
    }

    /** The server's copy of the user, as SetNewUser returns it. */
    private static String serverUser(String uid) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("pt.dravalor.transporlis2.api") + "SetNewUser").openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            try (OutputStream os = c.getOutputStream()) {
                os.write(("uid=" + uid + "&name=Ana&email=" + uid + "%40example.pt").getBytes(StandardCharsets.UTF_8));
            }
            return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    public void t3_favouriteRouteIsKeptAndUploadedWhenSignedIn() throws Exception {
        String uid = signIn(app, "route2-fav");
        Intent i = fromPlanner();
        Route2Activity a = open(i);
        ImageButton estrela = a.findViewById(R.id.ibAdd2Favoritos);
        estrela.performClick();
        assertEquals(R.drawable.yellow_star, shadowOf(estrela.getDrawable()).getCreatedFromResId());
        List<Favoritos> favs = new SqlData(app).getFavoritos(null, 5);
        assertEquals(1, favs.size());
        assertEquals("Cais do Sodré", favs.get(0).Nome1);
        assertEquals("Gare do Oriente", favs.get(0).Nome2);
        AppTestSupport.idleMainUntil(() -> serverUser(uid).contains("\"Nome2\":\"Gare do Oriente\""), 10_000);
        assertTrue(serverUser(uid).contains("\"TransportModes\":\"1111\""));

        // already a favourite when the screen opens: star on and not a button any more
        Route2Activity b = open(i);
        assertFalse(b.findViewById(R.id.ibAdd2Favoritos).isEnabled());
        estrela.performClick();
        assertEquals(R.drawable.white_star, shadowOf(estrela.getDrawable()).getCreatedFromResId());
        assertTrue(new SqlData(app).getFavoritos(null, 5).isEmpty());
        com.firebase.ui.auth.AuthUI.getInstance().signOut(app);
    }

    @Test
    public void t4_sharesTheRouteAsText() throws Exception {
        Intent i = fromPlanner();
        Routes r = route(i);
        Route2Activity a = open(i);
        a.findViewById(R.id.ibAdd2Share).performClick();
        Intent s = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, s.getAction());
        assertEquals("text/plain", s.getType());
        String texto = s.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(texto.startsWith("Etapa 1: \n" + r.RouteSections[0].BeginDateTime_str + " - " + r.RouteSections[0].Description));
        assertTrue(texto.contains("Etapa " + r.RouteSections.length + ": \n"));
    }

    private static void pickDate(Route2Activity a, Calendar c) {
        a.findViewById(R.id.ibData).performClick();
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        d.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void t5_newDateTimeAndArrivalPlanAgain() throws Exception {
        Route2Activity a = open(fromPlanner());
        a.findViewById(R.id.btChgHPart).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.painel_data_hora).getVisibility());
        assertEquals(a.dataP, text(a, R.id.tvData));
        Calendar amanha = Calendar.getInstance();
        amanha.add(Calendar.DATE, 1);
        pickDate(a, amanha);
        a.findViewById(R.id.ibHora).performClick();
        TimePickerDialog t = (TimePickerDialog) ShadowDialog.getLatestDialog();
        t.updateTime(10, 0);
        t.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        TabLayout tabs = a.findViewById(R.id.tabLayout);
        tabs.selectTab(tabs.getTabAt(1));
        assertEquals(a.getString(R.string.set_your_arrival_time), text(a, R.id.tvDepartureTime));
        a.findViewById(R.id.btAltDataHoraDone).performClick();

        Intent i = shadowOf(a).getNextStartedActivity();
        assertTrue(a.isFinishing());
        assertEquals(13, i.getIntExtra("tipo", 0));
        String dia = new SimpleDateFormat("dd-MM-yyyy", Locale.UK).format(amanha.getTime());
        assertEquals(dia, i.getStringExtra("dataP"));
        assertEquals("10:00", i.getStringExtra("horaP"));
        assertFalse(i.getBooleanExtra("isDepartureTime", true));
        Route1Activity r1 = Robolectric.buildActivity(Route1Activity.class, i).setup().get();
        RecyclerView rv = r1.findViewById(R.id.rvSuggestedRoutes);
        AppTestSupport.idleMainUntil(() -> rv.getChildCount() > 0, 10_000);
        assertTrue(rv.getAdapter().getItemCount() > 0);
        // the new plan opens on that day: the start button shows it
        rv.getChildAt(0).performClick();
        Route2Activity b = open(shadowOf(r1).getNextStartedActivity());
        assertEquals(dia.substring(0, 5), text(b, R.id.btChgHPart));
    }

    @Test
    public void t6_streetViewOfATappedMarkerAndMapType() throws Exception {
        Route2Activity a = open(fromPlanner());
        GoogleMap m = map(a);
        List<Marker> marcas = field(m, "marcadores");
        Marker k = marcas.get(marcas.size() - 1);
        a.onMarkerClick(k);
        assertEquals(View.VISIBLE, a.findViewById(R.id.bt_streetview).getVisibility());
        a.findViewById(R.id.bt_streetview).performClick();
        Intent sv = shadowOf(a).getNextStartedActivity();
        assertEquals(StreetViewActivity.class.getName(), sv.getComponent().getClassName());
        assertEquals(k.getPosition().latitude, sv.getDoubleExtra("lat1", 0), 0);
        assertEquals(k.getPosition().longitude, sv.getDoubleExtra("lon1", 0), 0);
        a.onMapClick(new LatLng(38.7, -9.1));
        assertEquals(View.GONE, a.findViewById(R.id.bt_streetview).getVisibility());

        a.findViewById(R.id.bt_modomapa_sat).performClick();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, m.getMapType());
        a.findViewById(R.id.bt_modomapa_normal).performClick();
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, m.getMapType());
    }

    static String leg(Calendar c, int from, int min, String mode, String opId, double la, double lo, double la2, double lo2) {
        SimpleDateFormat hm = new SimpleDateFormat("HH:mm", Locale.UK);
        Calendar b = (Calendar) c.clone(), e = (Calendar) c.clone();
        b.add(Calendar.MINUTE, from);
        e.add(Calendar.MINUTE, from + min);
        return "{\"BeginDateTime_str\":\"" + hm.format(b.getTime()) + "\",\"EndDateTime_str\":\"" + hm.format(e.getTime())
                + "\",\"TravelMode\":\"" + mode + "\",\"Distance\":500,\"WaitingTime\":\"\",\"TravelTime\":\"00:" + String.format("%02d", min)
                + ":00\",\"Description\":\"" + mode + "\",\"OperatorId\":\"" + opId + "\",\"OperatorName\":\"" + mode
                + "\",\"OperatorRoute\":\"Linha Verde\",\"TempoReal\":\"0\",\"CoordsList\":[[{\"Lat\":" + la + ",\"Lon\":" + lo
                + "},{\"Lat\":" + la2 + ",\"Lon\":" + lo2 + "}]]}";
    }

    /** A walk of 10 min to a metro leg that leaves in rideIn minutes; the extras Route1Activity sends. */
    private Intent crafted(int rideIn) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, rideIn - 10);
        String json = "{\"TravelTime_str\":\"30min\",\"RealTime\":\"0\",\"Extents\":{\"Coord1\":{\"Lat\":38.70,\"Lon\":-9.15},"
                + "\"Coord2\":{\"Lat\":38.74,\"Lon\":-9.13}},\"RouteSections\":["
                + leg(c, 0, 10, "Pedestrian", "0", 38.7000, -9.1500, 38.7060, -9.1446) + ","
                + leg(c, 10, 20, "Underground", "2", 38.7060, -9.1446, 38.7371, -9.1336) + "]}";
        Calendar ride = (Calendar) c.clone();
        ride.add(Calendar.MINUTE, 10);
        return new Intent(app, Route2Activity.class).putExtra("rte_json", json).putExtra("lat1", 38.70).putExtra("lon1", -9.15)
                .putExtra("morada1", "A").putExtra("lat2", 38.7371).putExtra("lon2", -9.1336).putExtra("morada2", "B")
                .putExtra("dataP", new SimpleDateFormat("dd-MM-yyyy", Locale.UK).format(ride.getTime()))
                .putExtra("horaP", new SimpleDateFormat("HH:mm", Locale.UK).format(c.getTime()));
    }

    @Test
    public void recalculationIsOfferedAtTheStartOnlyWithinTheFirstLegWindow() throws Exception {
        Route2Activity a = open(crafted(60));
        goTo(38.7000, -9.1500);
        assertEquals(null, a.findViewById(com.google.android.material.R.id.snackbar_text));

        a = open(crafted(5));
        goTo(38.7000, -9.1500);
        assertEquals(a.getString(R.string.time_out_recalc), text(a, com.google.android.material.R.id.snackbar_text));
        Calendar novo = Calendar.getInstance();
        novo.add(Calendar.MINUTE, 11);
        String antes = new SimpleDateFormat("HH:mm", Locale.UK).format(novo.getTime());
        a.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Route1Activity.class.getName(), i.getComponent().getClassName());
        assertEquals(13, i.getIntExtra("tipo", 0));
        // now + the walk (10 min) + 1 min
        novo = Calendar.getInstance();
        novo.add(Calendar.MINUTE, 11);
        String depois = new SimpleDateFormat("HH:mm", Locale.UK).format(novo.getTime());
        assertTrue(i.getStringExtra("horaP").equals(antes) || i.getStringExtra("horaP").equals(depois));
        assertEquals(new SimpleDateFormat("dd-MM-yyyy", Locale.UK).format(novo.getTime()), i.getStringExtra("dataP"));
        assertTrue(a.isFinishing());
    }

    private static String startButton(int startIn, String today) {
        SimpleDateFormat dia = new SimpleDateFormat("dd-MM-yyyy", Locale.UK);
        Calendar c = Calendar.getInstance(), ride = Calendar.getInstance();
        c.add(Calendar.MINUTE, startIn);
        ride.add(Calendar.MINUTE, startIn + 10);
        if (!dia.format(ride.getTime()).equals(dia.format(new java.util.Date())))
            return new SimpleDateFormat("dd-MM", Locale.UK).format(ride.getTime());
        return today.equals("HH:mm") ? new SimpleDateFormat(today, Locale.UK).format(c.getTime()) : today;
    }

    @Test
    public void startTimePanelChecksTheDate() throws Exception {
        // a start more than 15 minutes ahead shows its time on the button, another day its date
        Route2Activity a = open(crafted(40));
        assertEquals(startButton(30, "HH:mm"), text(a, R.id.btChgHPart));
        assertEquals(startButton(10, a.getString(R.string.partir_agora)), text(open(crafted(20)), R.id.btChgHPart));

        a.findViewById(R.id.btChgHPart).performClick();
        View feito = a.findViewById(R.id.btAltDataHoraDone);
        Calendar ontem = Calendar.getInstance();
        ontem.add(Calendar.DATE, -1);
        pickDate(a, ontem);
        assertFalse(feito.isEnabled());
        assertEquals(View.VISIBLE, a.findViewById(R.id.tvAlertaDataPassada).getVisibility());
        ((android.view.ViewGroup) feito.getParent()).getChildAt(0).performClick();
        assertTrue(feito.isEnabled());
        assertEquals(View.GONE, a.findViewById(R.id.tvAlertaDataPassada).getVisibility());
        assertEquals(new SimpleDateFormat("dd-MM-yyyy", Locale.UK).format(new java.util.Date()), text(a, R.id.tvData));

        // unchanged date and time: the panel closes and nothing is planned
        a.findViewById(R.id.btChgHPart).performClick();
        feito.performClick();
        assertEquals(View.GONE, a.findViewById(R.id.painel_data_hora).getVisibility());
        assertEquals(null, shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void sectionTimesModesAndSummaryFormats() {
        Calendar c = Calendar.getInstance();
        c.set(2026, 0, 1, 8, 15);
        RouteSection s = new Gson().fromJson(leg(c, 0, 12, "Bus", "41", 38.7, -9.1, 38.8, -9.2), RouteSection.class);
        assertEquals(29_700_000L, s.getStartTimeInMillis());
        assertEquals(30_420_000L, s.getEndTimeInMillis());
        assertEquals(720_000L, s.getTravelTimeInMillis());
        assertEquals("12 min", s.getTravelTimeMin());
        assertEquals("12", s.getTravelTimeInMin());
        assertEquals("0", s.getWaitingTime());
        assertEquals("1", s.getModo());
        assertEquals(new LatLng(38.8, -9.2).latitude, s.getFinishPoint().latitude, 0);
        RouteSection m = new Gson().fromJson("{\"OperatorId\":\"2\",\"OperatorRoute\":\"Linha Vermelha\",\"WaitingTime\":\"01:05\","
                + "\"TravelTime\":\"01:30:00\",\"BeginShortDescription\":\"Ir até estação Alameda\",\"EndShortDescription\":\"Sair na Oriente\"}", RouteSection.class);
        assertEquals("red", m.getUndergroundColorLine());
        assertEquals("01h :05min", m.getWaitingTime());
        assertEquals(3_900_000L, m.getWaitingTimeInMillis());
        assertEquals("90", m.getTravelTimeInMin());
        assertEquals("01:30h", m.getTravelTimeMin());
        assertEquals("estação Alameda", m.getBeginShortestDescription());
        assertEquals("Oriente", m.getEndShortestDescription());
        RouteSection b = new Gson().fromJson("{\"OperatorId\":\"1\",\"OperatorRoute\":\"728 - Restelo - Gare do Oriente\"}", RouteSection.class);
        assertEquals("728", b.getCarrNum());
        assertEquals("Restelo - Gare do Oriente", b.getShortOperatorRoute());
        assertFalse(b.isElectrico());

        Routes r = new Gson().fromJson("{\"Distance\":14927,\"Price\":2.1,\"CO2\":0.123}", Routes.class);
        assertEquals("14.93Km", r.getDistanceKm());
        assertEquals("2.1€", r.getPrice());
        assertEquals("123g", r.getCO2());
        assertEquals("1.006Kg", new Gson().fromJson("{\"CO2\":1.006}", Routes.class).getCO2());
    }
}
