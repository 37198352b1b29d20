package pt.dravalor.transporlis2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class Route1ActivityTest {
    // Cais do Sodré and Gare do Oriente: metro and bus alternatives in the stand-in network
    static final double LAT_A = 38.7062, LON_A = -9.1440, LAT_B = 38.7675, LON_B = -9.0990;

    private final List<Uri> calls = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startServer();
        AppSingleton.getInstance(RuntimeEnvironment.getApplication()).getRequestQueue()
                .addRequestFinishedListener((RequestQueue.RequestFinishedListener<Object>) r -> calls.add(Uri.parse(r.getUrl())));
    }

    /** The extras MainActivity sends for a favourite place (tipo 6) from the current position. */
    static Intent fromMain() {
        return new Intent(RuntimeEnvironment.getApplication(), Route1Activity.class).putExtra("tipo", 6)
                .putExtra("lat1", LAT_A).putExtra("lon1", LON_A).putExtra("morada1", "Cais do Sodré, Lisboa")
                .putExtra("lat2", LAT_B).putExtra("lon2", LON_B).putExtra("morada2", "Gare do Oriente, Lisboa");
    }

    private Route1Activity start(Intent i) throws Exception {
        Route1Activity a = Robolectric.buildActivity(Route1Activity.class, i).setup().get();
        waitCalc(a, 1);
        return a;
    }

    private void waitCalc(Route1Activity a, int n) throws Exception {
        AppTestSupport.idleMainUntil(() -> calls.size() >= n && ((RecyclerView) a.findViewById(R.id.rvSuggestedRoutes)).getChildCount() > 0, 10_000);
    }

    private Uri lastCalc() {
        return calls.get(calls.size() - 1);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static Intent startedFrom(Activity a, Class<?> c) {
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(c.getName(), r.intent.getComponent().getClassName());
        return r.intent;
    }

    private static void tap(View v) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
    }

    @Test
    public void r1_plansFromTheMainScreenListsTheAlternativesAndKeepsTheRecentRoute() throws Exception {
        Route1Activity a = start(fromMain());
        assertEquals("Cais do Sodré, Lisboa", text(a.getWindow().getDecorView(), R.id.et_partida));
        Uri q = lastCalc();
        assertEquals("GetCalc", q.getLastPathSegment());
        assertEquals("38.7675", q.getQueryParameter("lat2"));
        assertEquals("1111", q.getQueryParameter("modos"));
        assertEquals("1", q.getQueryParameter("iOpt"));
        assertEquals("true", q.getQueryParameter("realTime"));

        RecyclerView rv = a.findViewById(R.id.rvSuggestedRoutes);
        assertEquals(a.rte_col.size(), rv.getAdapter().getItemCount());
        Routes r = a.rte_col.get(0);
        View row = rv.getChildAt(0);
        String stop = r.getTitulo().split("#")[0];
        assertEquals("Partida às " + r.RouteSections[1].BeginDateTime_str + " em " + stop, text(row, R.id.tvRouteTitle));
        assertEquals(r.getShortTravelTime(), text(row, R.id.tv_route_time));
        assertEquals(View.VISIBLE, row.findViewById(R.id.ivRealTimeV).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.ivborder1).getVisibility());

        List<Percursos> recentes = new SqlData(a).getPercursos(null, "");
        assertEquals(1, recentes.size());
        assertEquals("Cais do Sodré", recentes.get(0).Nome1);
        assertEquals("Gare do Oriente", recentes.get(0).Nome2);
        assertEquals("1111", recentes.get(0).TransportModes);
    }

    @Test
    public void r2_originAndDestinationComeFromThePlaceSearch() throws Exception {
        new SqlData(RuntimeEnvironment.getApplication()).newSearch("Rossio", "Praça Dom Pedro IV, Lisboa", "", 38.7139, -9.1395);
        Route1Activity a = start(fromMain());

        tap(a.findViewById(R.id.et_partida));
        Intent origem = startedFrom(a, PesquisasActivity.class);
        assertEquals(7, origem.getIntExtra("tipo", 0));
        assertEquals(LAT_B, origem.getDoubleExtra("lat02", 0), 0);
        PesquisasActivity p = Robolectric.buildActivity(PesquisasActivity.class, origem).setup().get();
        RecyclerView recentes = p.findViewById(R.id.lvPesqRecentesFav);
        recentes.getChildAt(0).performClick();
        shadowOf(a).receiveResult(origem, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
        waitCalc(a, 2);
        assertEquals("Rossio", text(a.getWindow().getDecorView(), R.id.et_partida));
        assertEquals("38.7139", lastCalc().getQueryParameter("lat1"));

        tap(a.findViewById(R.id.et_chegada));
        Intent destino = startedFrom(a, PesquisasActivity.class);
        assertEquals(8, destino.getIntExtra("tipo", 0));
        assertEquals(38.7139, destino.getDoubleExtra("lat01", 0), 0);
        p = Robolectric.buildActivity(PesquisasActivity.class, destino).setup().get();
        AutoCompleteTextView et = p.findViewById(R.id.et_pesquisas);
        et.setText("Oceanário");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        AppTestSupport.idleMainUntil(() -> et.getAdapter().getCount() > 0, 10_000);
        et.getOnItemClickListener().onItemClick(null, null, 0, 0);
        shadowOf(a).receiveResult(destino, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
        waitCalc(a, 3);
        assertEquals("Oceanário de Lisboa", text(a.getWindow().getDecorView(), R.id.et_chegada));
        assertEquals("38.7635", lastCalc().getQueryParameter("lat2"));
    }

    @Test
    public void r3_swapPlansTheWayBack() throws Exception {
        Route1Activity a = start(fromMain());
        a.findViewById(R.id.ib_troca_ini_fim).performClick();
        waitCalc(a, 2);
        assertEquals("Gare do Oriente, Lisboa", text(a.getWindow().getDecorView(), R.id.et_partida));
        assertEquals("Cais do Sodré, Lisboa", text(a.getWindow().getDecorView(), R.id.et_chegada));
        assertEquals(String.valueOf(LAT_B), lastCalc().getQueryParameter("lat1"));
        assertEquals(String.valueOf(LAT_A), lastCalc().getQueryParameter("lat2"));
        assertEquals("Gare do Oriente", new SqlData(a).getPercursos(null, "").get(0).Nome1);
    }

    @Test
    public void r4_optionsFromTheFilterScreenPlanAgain() throws Exception {
        Route1Activity a = start(fromMain());
        a.findViewById(R.id.ib_filter).performClick();
        Intent filtro = startedFrom(a, FilterActivity.class);
        FilterActivity f = Robolectric.buildActivity(FilterActivity.class, filtro).setup().get();
        for (int id : new int[]{R.id.cbAutocarro, R.id.cbBarco, R.id.cbComboio}) f.findViewById(id).performClick();
        f.findViewById(R.id.rbMenosTransbordos).performClick();
        f.findViewById(R.id.btAplicar).performClick();
        shadowOf(a).receiveResult(filtro, shadowOf(f).getResultCode(), shadowOf(f).getResultIntent());
        waitCalc(a, 2);

        assertEquals("0001", lastCalc().getQueryParameter("modos"));
        assertEquals("2", lastCalc().getQueryParameter("tipoPercurso"));
        assertFalse(a.rte_col.isEmpty());
        for (Routes r : a.rte_col)
            for (RouteSection s : r.RouteSections)
                assertTrue(s.getTravelMode(), s.getTravelMode().matches("Pedestrian|Underground"));
        Percursos p = new SqlData(a).getPercursos(null, "").get(0);
        assertEquals("0001", p.TransportModes);
        assertEquals(2, p.CalcType);
    }

    @Test
    public void r5_anAlternativeOpensTheRouteScreenWithTheTrip() throws Exception {
        Route1Activity a = start(fromMain());
        ((RecyclerView) a.findViewById(R.id.rvSuggestedRoutes)).getChildAt(1).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Route2Activity.class.getName(), i.getComponent().getClassName());
        Routes r = new Gson().fromJson(i.getStringExtra("rte_json"), Routes.class);
        assertEquals(a.rte_col.get(1).getStartEndDateTime(), r.getStartEndDateTime());
        assertEquals(a.rte_col.get(1).RouteSections.length, r.RouteSections.length);
        assertEquals("Gare do Oriente, Lisboa", i.getStringExtra("morada2"));
        assertEquals(lastCalc().getQueryParameter("data"), i.getStringExtra("dataP"));
        assertEquals(lastCalc().getQueryParameter("hora"), i.getStringExtra("horaP"));
        assertTrue(i.getBooleanExtra("isDepartureTime", false));
    }

    @Test
    public void r6_helpTipsShowOnceInOrder() throws Exception {
        new SqlData(RuntimeEnvironment.getApplication()).UpdPreference("showHelp", 1);
        Route1Activity a = start(fromMain());
        List<String> vistas = new ArrayList<>();
        for (int k = 0; k < 3; k++) {
            AppTestSupport.idleMainUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null
                    && shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing(), 2_000);
            android.widget.PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            vistas.add(((TextView) w.getContentView().findViewById(R.id.tv_text) != null
                    ? (TextView) w.getContentView().findViewById(R.id.tv_text) : (TextView) w.getContentView()).getText().toString());
            w.dismiss();
        }
        assertEquals(List.of(a.getString(R.string.Help_Route1_BtFilter), a.getString(R.string.Help_Route1_BtPartida),
                a.getString(R.string.Help_Route1_BtTempoReal)), vistas);
        Robolectric.buildActivity(Route1Activity.class, fromMain()).setup();
        AppTestSupport.idleMainUntil(() -> false, 300);
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
    }

    @Test
    public void eachCallerExtrasGiveTheTwoEnds() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        Intent[] callers = {
                // MainActivity after a long-press (no tipo), MapaActivity origin (7) and destination (8), an event (14)
                new Intent(app, Route1Activity.class).putExtra("lat1", LAT_A).putExtra("lon1", LON_A).putExtra("lat2", LAT_B).putExtra("lon2", LON_B),
                new Intent(app, Route1Activity.class).putExtra("tipo", 7).putExtra("lat1", LAT_A).putExtra("lon1", LON_A).putExtra("morada1", "A")
                        .putExtra("lat02", LAT_B).putExtra("lon02", LON_B).putExtra("morada02", "B"),
                new Intent(app, Route1Activity.class).putExtra("tipo", 8).putExtra("lat01", LAT_A).putExtra("lon01", LON_A).putExtra("morada01", "A")
                        .putExtra("lat2", LAT_B).putExtra("lon2", LON_B).putExtra("morada2", "B"),
                new Intent(app, Route1Activity.class).putExtra("tipo", 14).putExtra("lat1", LAT_A).putExtra("lon1", LON_A).putExtra("morada1", "A")
                        .putExtra("lat2", LAT_B).putExtra("lon2", LON_B).putExtra("morada2", "B")};
        for (int k = 0; k < callers.length; k++) {
            Route1Activity a = Robolectric.buildActivity(Route1Activity.class, callers[k]).setup().get();
            waitCalc(a, k + 1);
            assertEquals(String.valueOf(LAT_A), lastCalc().getQueryParameter("lat1"));
            assertEquals(String.valueOf(LON_B), lastCalc().getQueryParameter("lon2"));
            assertEquals(k == 0 ? a.getString(R.string.address_found) : "A", text(a.getWindow().getDecorView(), R.id.et_partida));
        }
    }

    @Test
    public void plannerDateAndRealTimeRules() throws Exception {
        SimpleDateFormat dia = new SimpleDateFormat("dd-MM-yyyy", Locale.UK), hora = new SimpleDateFormat("HH:mm", Locale.UK);
        Calendar amanha = Calendar.getInstance();
        amanha.add(Calendar.DATE, 1);
        // Route2 asks again (tipo 13) for an arrival tomorrow at 10:00: no real time
        start(fromMain().putExtra("tipo", 13).putExtra("isDepartureTime", false)
                .putExtra("dataP", dia.format(amanha.getTime())).putExtra("horaP", "10:00"));
        assertEquals(dia.format(amanha.getTime()), lastCalc().getQueryParameter("data"));
        assertEquals("10:00", lastCalc().getQueryParameter("hora"));
        assertEquals("0", lastCalc().getQueryParameter("iOpt"));
        assertEquals("false", lastCalc().getQueryParameter("realTime"));

        // a time of today that has gone by is replaced by now, with real time
        String antes = hora.format(new java.util.Date());
        start(fromMain().putExtra("tipo", 13).putExtra("dataP", dia.format(new java.util.Date())).putExtra("horaP", "00:00"));
        String depois = hora.format(new java.util.Date());
        String pedida = lastCalc().getQueryParameter("hora");
        assertTrue(pedida, pedida.equals(antes) || pedida.equals(depois));
        assertEquals("true", lastCalc().getQueryParameter("realTime"));
    }

    static String sec(String mode, String opId, String opRoute, int metres, String rt) {
        return "{\"BeginDateTime_str\":\"08:10\",\"EndDateTime_str\":\"08:20\",\"TravelMode\":\"" + mode + "\",\"Distance\":" + metres
                + ",\"WaitingTime\":\"\",\"TravelTime\":\"00:10:00\",\"Description\":\"" + mode + "\",\"OperatorId\":\"" + opId
                + "\",\"OperatorName\":\"" + (opId.equals("0") ? "Pedestrian" : "X") + "\",\"OperatorRoute\":\"" + opRoute
                + "\",\"BeginShortDescription\":\"Ir até estação Baixa-Chiado\",\"TempoReal\":\"" + rt
                + "\",\"CoordsList\":[[{\"Lon\":-9.14,\"Lat\":38.71}]]}";
    }

    @Test
    public void alternativesListRules() throws Exception {
        Route1Activity a = start(fromMain());
        a.rte_col.clear();
        String json = "[{\"TravelTime_str\":\"1h20min\",\"RealTime\":\"0\",\"RouteSections\":["
                + sec("Underground", "2", "Linha Verde (Cais do Sodré - Campo Grande)", 3700, "1") + ","
                + sec("Pedestrian", "0", "", 20, "0") + ","
                + sec("Bus", "1", "15E - Algés - Praça da Figueira", 600, "0") + "]},"
                + "{\"TravelTime_str\":\"35min\",\"RealTime\":\"1\",\"RouteSections\":[]}]";
        List<Routes> rotas = new Gson().fromJson(json, new com.google.gson.reflect.TypeToken<List<Routes>>() {}.getType());
        a.getRouteCalc(rotas);
        RecyclerView rv = a.findViewById(R.id.rvSuggestedRoutes);
        AppTestSupport.idleMainUntil(() -> rv.getChildCount() > 0, 2_000);
        assertEquals(1, rv.getAdapter().getItemCount());
        View row = rv.getChildAt(0);
        assertEquals("1:20 h", text(row, R.id.tv_route_time));
        assertEquals("Partida às 08:10 em Baixa-Chiado", text(row, R.id.tvRouteTitle));
        assertEquals(View.INVISIBLE, row.findViewById(R.id.ivRealTimeV).getVisibility());
        // the first leg (metro) keeps slot 0; the 20 m walk takes no slot; the tram shows its number
        assertEquals(R.drawable.subway_green, shadowOf(((android.widget.ImageView) row.findViewById(R.id.iv_routesec_modo0)).getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, row.findViewById(R.id.ivRealTime0).getVisibility());
        assertEquals("15E", text(row, R.id.tvNcarr1));
        assertEquals(R.drawable.small_tram, shadowOf(((android.widget.ImageView) row.findViewById(R.id.ivModo1)).getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, row.findViewById(R.id.ivSeta1).getVisibility());

        a.rte_col.clear();
        a.getRouteCalc(new ArrayList<>());
        assertEquals(a.getString(R.string.noResults), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRotationListsEachAlternativeOnce() throws Exception {
        org.robolectric.android.controller.ActivityController<Route1Activity> c = Robolectric.buildActivity(Route1Activity.class, fromMain()).setup();
        waitCalc(c.get(), 1);
        int n = c.get().rte_col.size();
        c.recreate();
        waitCalc(c.get(), 2);
        assertEquals(n, ((RecyclerView) c.get().findViewById(R.id.rvSuggestedRoutes)).getAdapter().getItemCount());
    }
}
