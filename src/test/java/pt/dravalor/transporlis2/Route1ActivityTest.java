/*
 * Drives Route1Activity under Robolectric and checks the route requests it sends and the
 * alternatives it lists. setUp starts the server and adds a listener to the shared Volley queue
 * that records each finished request's URL in calls; start and waitCalc wait on that count, and q
 * reads query parameters of the latest call. PesquisasActivity and FilterActivity are built from
 * the intents Route1Activity starts for a result, and their results are fed back with
 * receiveResult. Some tests pass hand-built JSON routes straight to getRouteCalc to check how rows
 * are drawn and recycled.
 */
package pt.dravalor.transporlis2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.*;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class Route1ActivityTest {
    // Cais do Sodré and Gare do Oriente: metro and bus alternatives in the stand-in network
    static final double LAT_A = 38.7062, LON_A = -9.1440, LAT_B = 38.7675, LON_B = -9.0990;
    /**
     * URLs of finished requests in the order they finish; a new test instance starts with an empty
     * list.
     */
    private final List<Uri> calls = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startServer();
        // The activity's requests go through this queue, so each finished calculation adds one URL
        // here.
        AppSingleton.getInstance(RuntimeEnvironment.getApplication()).getRequestQueue()
                .addRequestFinishedListener((RequestQueue.RequestFinishedListener<Object>) r -> calls.add(Uri.parse(r.getUrl())));
    }

    /** What MainActivity sends for a favourite place (tipo 6), from the current position. */
    static Intent fromMain() {
        return new Intent(RuntimeEnvironment.getApplication(), Route1Activity.class).putExtra("tipo", 6)
                .putExtra("lat1", LAT_A).putExtra("lon1", LON_A).putExtra("morada1", "Cais do Sodré, Lisboa")
                .putExtra("lat2", LAT_B).putExtra("lon2", LON_B).putExtra("morada2", "Gare do Oriente, Lisboa");
    }

    private Route1Activity start(Intent i) throws Exception {
        // Counting from the calls already recorded lets a test start several activities and still
        // wait for the newest one's first calculation.
        int n = calls.size() + 1;
        Route1Activity a = Robolectric.buildActivity(Route1Activity.class, i).setup().get();
        waitCalc(a, n);
        return a;
    }

    private void waitCalc(Route1Activity a, int n) throws Exception {
        // Both conditions are needed: the request may finish before the alternatives are bound to
        // the list.
        AppTestSupport.idleMainUntil(() -> calls.size() >= n && rows(a).getChildCount() > 0, 10_000);
    }

    private static RecyclerView rows(Activity a) {
        return a.findViewById(R.id.rvSuggestedRoutes);
    }

    private String q(String k) {
        // Reads from the latest finished call; it throws if none has been recorded.
        return calls.get(calls.size() - 1).getQueryParameter(k);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /** The activity started for a result, checked to be of class c. */
    private static Intent opened(Activity a, Class<?> c) {
        // Removes the intent from the shadow's queue and checks which screen it targets.
        Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(c.getName(), i.getComponent().getClassName());
        return i;
    }

    private static void tap(View v) {
        // Sends a single ACTION_UP at (1,1) with time 0 instead of a click; the tests use it only
        // on the origin and destination fields.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    @Test
    public void r1_plansListsTheAlternativesAndKeepsTheRecentRoute() throws Exception {
        Route1Activity a = start(fromMain());
        assertEquals("Cais do Sodré, Lisboa", text(a, R.id.et_partida));
        // Default first request: path GetCalc, lat2 = LAT_B printed as 38.7675, modos 1111, iOpt 1
        // and realTime true.
        assertEquals("GetCalc 38.7675 1111 1 true", calls.get(0).getLastPathSegment() + " " + q("lat2") + " " + q("modos")
                + " " + q("iOpt") + " " + q("realTime"));
        // Every parsed alternative becomes one row.
        assertEquals(a.rte_col.size(), rows(a).getAdapter().getItemCount());
        Routes r = a.rte_col.get(0);
        View row = rows(a).getChildAt(0);
        // the first ride's stop and time, travel time, real-time badge, mode strip
        assertEquals("Partida às " + r.RouteSections[1].BeginDateTime_str + " em " + r.getTitulo().split("#")[0], text(row, R.id.tvRouteTitle));
        assertEquals(r.getShortTravelTime(), text(row, R.id.tv_route_time));
        assertEquals(View.VISIBLE, row.findViewById(R.id.ivRealTimeV).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.ivborder1).getVisibility());
        List<Percursos> recentes = new SqlData(a).getPercursos(null, "");
        assertEquals(1, recentes.size());
        // The recent route keeps each name up to its comma, so "Cais do Sodré, Lisboa" is stored
        // as Nome1 "Cais do Sodré", together with modes 1111.
        assertEquals("Cais do Sodré > Gare do Oriente 1111", recentes.get(0).Nome1 + " > " + recentes.get(0).Nome2 + " " + recentes.get(0).TransportModes);
    }

    @Test
    public void r2_originAndDestinationComeFromThePlaceSearch() throws Exception {
        // Seeded so the search screen's first recent row is Rossio.
        new SqlData(RuntimeEnvironment.getApplication()).newSearch("Rossio", "Praça Dom Pedro IV, Lisboa", "", 38.7139, -9.1395);
        Route1Activity a = start(fromMain());
        tap(a.findViewById(R.id.et_partida));
        Intent origem = opened(a, PesquisasActivity.class);
        assertEquals(7, origem.getIntExtra("tipo", 0));
        // Changing the origin sends the current destination along as lat02 = LAT_B.
        assertEquals(LAT_B, origem.getDoubleExtra("lat02", 0), 0);
        PesquisasActivity p = Robolectric.buildActivity(PesquisasActivity.class, origem).setup().get();
        ((RecyclerView) p.findViewById(R.id.lvPesqRecentesFav)).getChildAt(0).performClick();
        // Feeding the search screen's own result back triggers a second calculation, whose lat1 is
        // Rossio's 38.7139.
        shadowOf(a).receiveResult(origem, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
        waitCalc(a, 2);
        assertEquals("Rossio", text(a, R.id.et_partida));
        assertEquals("38.7139", q("lat1"));

        tap(a.findViewById(R.id.et_chegada));
        Intent destino = opened(a, PesquisasActivity.class);
        assertEquals(8, destino.getIntExtra("tipo", 0));
        // The destination search gets the new origin as lat01, so the earlier change has been
        // kept.
        assertEquals(38.7139, destino.getDoubleExtra("lat01", 0), 0);
        p = Robolectric.buildActivity(PesquisasActivity.class, destino).setup().get();
        AutoCompleteTextView et = p.findViewById(R.id.et_pesquisas);
        et.setText("Oceanário");
        // 400 ms passes the search field's debounce before waiting for its suggestions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        AppTestSupport.idleMainUntil(() -> et.getAdapter().getCount() > 0, 10_000);
        et.getOnItemClickListener().onItemClick(null, null, 0, 0);
        shadowOf(a).receiveResult(destino, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
        waitCalc(a, 3);
        assertEquals("Oceanário de Lisboa", text(a, R.id.et_chegada));
        // The chosen place's latitude reaches the third request as lat2.
        assertEquals("38.7635", q("lat2"));
    }

    @Test
    public void r3_swapPlansTheWayBack() throws Exception {
        Route1Activity a = start(fromMain());
        // The swap exchanges names and coordinates and plans again, so lat1 becomes LAT_B and lat2
        // LAT_A.
        a.findViewById(R.id.ib_troca_ini_fim).performClick();
        waitCalc(a, 2);
        assertEquals("Gare do Oriente, Lisboa", text(a, R.id.et_partida));
        assertEquals("Cais do Sodré, Lisboa", text(a, R.id.et_chegada));
        assertEquals(LAT_B + " " + LAT_A, q("lat1") + " " + q("lat2"));
        // The newest recent route starts at the new origin.
        assertEquals("Gare do Oriente", new SqlData(a).getPercursos(null, "").get(0).Nome1);
    }

    @Test
    public void r4_optionsFromTheFilterScreenPlanAgain() throws Exception {
        Route1Activity a = start(fromMain());
        a.findViewById(R.id.ib_filter).performClick();
        Intent filtro = opened(a, FilterActivity.class);
        FilterActivity f = Robolectric.buildActivity(FilterActivity.class, filtro).setup().get();
        // Clears bus, boat and train, picks fewer transfers and applies, so three of the four
        // digits of the default 1111 become 0 and tipoPercurso becomes 2.
        for (int id : new int[]{R.id.cbAutocarro, R.id.cbBarco, R.id.cbComboio, R.id.rbMenosTransbordos, R.id.btAplicar})
            f.findViewById(id).performClick();
        shadowOf(a).receiveResult(filtro, shadowOf(f).getResultCode(), shadowOf(f).getResultIntent());
        waitCalc(a, 2);
        assertEquals("0001 2", q("modos") + " " + q("tipoPercurso"));
        assertFalse(a.rte_col.isEmpty());
        // With those modes off, every section of every route is a walk or underground.
        for (Routes r : a.rte_col)
            for (RouteSection s : r.RouteSections)
                assertTrue(s.getTravelMode(), s.getTravelMode().matches("Pedestrian|Underground"));
        Percursos p = new SqlData(a).getPercursos(null, "").get(0);
        // The same options are stored with the recent route.
        assertEquals("0001 2", p.TransportModes + " " + p.CalcType);
    }

    @Test
    public void r5_anAlternativeOpensTheRouteScreenWithTheTrip() throws Exception {
        Route1Activity a = start(fromMain());
        rows(a).getChildAt(1).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Route2Activity.class.getName(), i.getComponent().getClassName());
        // The route reaches Route2Activity as JSON in rte_json; parsing it back gives the same
        // times and section count as the second alternative.
        Routes r = new Gson().fromJson(i.getStringExtra("rte_json"), Routes.class);
        assertEquals(a.rte_col.get(1).getStartEndDateTime(), r.getStartEndDateTime());
        assertEquals(a.rte_col.get(1).RouteSections.length, r.RouteSections.length);
        assertEquals("Gare do Oriente, Lisboa", i.getStringExtra("morada2"));
        // The date and time of the last request go along as dataP and horaP, with isDepartureTime
        // true when the caller set none.
        assertEquals(q("data") + " " + q("hora"), i.getStringExtra("dataP") + " " + i.getStringExtra("horaP"));
        assertTrue(i.getBooleanExtra("isDepartureTime", false));
    }

    @Test
    public void r6_helpTipsShowOnceInOrder() throws Exception {
        // Help is switched on before the activity starts.
        new SqlData(RuntimeEnvironment.getApplication()).UpdPreference("showHelp", 1);
        Route1Activity a = start(fromMain());
        List<String> vistas = new ArrayList<>();
        for (int k = 0; k < 3; k++) {
            // Each tip is a popup window; dismissing one lets the next appear within 2 s.
            AppTestSupport.idleMainUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null
                    && shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing(), 2_000);
            PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            TextView t = w.getContentView().findViewById(R.id.tv_text);
            // The text is read from tv_text when the layout has it, otherwise from the content
            // view itself.
            vistas.add((t != null ? t : (TextView) w.getContentView()).getText().toString());
            w.dismiss();
        }
        assertEquals(List.of(a.getString(R.string.Help_Route1_BtFilter), a.getString(R.string.Help_Route1_BtPartida),
                a.getString(R.string.Help_Route1_BtTempoReal)), vistas);
        // A second start shows no tip, so the three are shown only once.
        start(fromMain());
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
    }

    @Test
    public void eachCallerExtrasGiveTheTwoEnds() throws Exception {
        // MainActivity after a long-press (no tipo), the map picker's origin (7) and destination (8), an event (14)
        Intent[] callers = {new Intent().putExtra("lat1", LAT_A).putExtra("lon1", LON_A),
                new Intent().putExtra("tipo", 7).putExtra("lat1", LAT_A).putExtra("lon1", LON_A).putExtra("morada1", "A")
                        .putExtra("lat02", LAT_B).putExtra("lon02", LON_B).putExtra("morada02", "B"),
                new Intent().putExtra("tipo", 8).putExtra("lat01", LAT_A).putExtra("lon01", LON_A).putExtra("morada01", "A"),
                new Intent().putExtra("tipo", 14).putExtra("lat1", LAT_A).putExtra("lon1", LON_A).putExtra("morada1", "A")};
        for (int k = 0; k < callers.length; k++) {
            Intent i = callers[k].setClass(RuntimeEnvironment.getApplication(), Route1Activity.class);
            // Every caller except the origin change (tipo 7), which carries the destination as
            // lat02/lon02/morada02, gets it as lat2/lon2/morada2.
            if (k != 1) i.putExtra("lat2", LAT_B).putExtra("lon2", LON_B).putExtra("morada2", "B");
            Route1Activity a = start(i);
            // All four forms give the same request ends, LAT_A for lat1 and LON_B for lon2.
            assertEquals(LAT_A + " " + LON_B, q("lat1") + " " + q("lon2"));
            // Without tipo and morada1 the origin field shows the address_found text.
            assertEquals(k == 0 ? a.getString(R.string.address_found) : "A", text(a, R.id.et_partida));
            assertEquals("B", text(a, R.id.et_chegada));
        }
    }

    @Test
    public void plannerDateAndRealTimeRules() throws Exception {
        SimpleDateFormat dia = new SimpleDateFormat("dd-MM-yyyy", Locale.UK), hora = new SimpleDateFormat("HH:mm", Locale.UK);
        Calendar amanha = Calendar.getInstance();
        amanha.add(Calendar.DATE, 1);
        // the route screen plans again (tipo 13) for an arrival tomorrow at 10:00: no real time
        start(fromMain().putExtra("tipo", 13).putExtra("isDepartureTime", false)
                .putExtra("dataP", dia.format(amanha.getTime())).putExtra("horaP", "10:00"));
        // A planned arrival (isDepartureTime false) tomorrow at 10:00 is sent as given, with iOpt
        // 0 and realTime false.
        assertEquals(dia.format(amanha.getTime()) + " 10:00 0 false", q("data") + " " + q("hora") + " " + q("iOpt") + " " + q("realTime"));
        // a time of today that has gone by is replaced by now, with real time
        String antes = hora.format(new Date());
        start(fromMain().putExtra("tipo", 13).putExtra("dataP", dia.format(new Date())).putExtra("horaP", "00:00"));
        // 00:00 today has passed, so the request carries the current time, equal to either
        // reading.
        assertTrue(q("hora"), q("hora").equals(antes) || q("hora").equals(hora.format(new Date())));
        assertEquals("true", q("realTime"));
    }

    static String sec(String mode, String opId, String opRoute, int metres, String rt) {
        // Single quotes are replaced by double ones before parsing; opId "0" names the operator
        // Pedestrian, every section runs 08:10 to 08:20, and rt becomes TempoReal.
        return ("{'BeginDateTime_str':'08:10','EndDateTime_str':'08:20','TravelMode':'" + mode + "','Distance':" + metres
                + ",'WaitingTime':'','TravelTime':'00:10:00','Description':'','OperatorId':'" + opId + "','OperatorName':'"
                + (opId.equals("0") ? "Pedestrian" : "X") + "','OperatorRoute':'" + opRoute
                + "','BeginShortDescription':'Ir até estação Baixa-Chiado','TempoReal':'" + rt + "','CoordsList':[[{'Lon':-9.14,'Lat':38.71}]]}");
    }

    @Test
    public void alternativesListRules() throws Exception {
        Route1Activity a = start(fromMain());
        // Clearing the list first leaves only the hand-built routes.
        a.rte_col.clear();
        String json = "[{'TravelTime_str':'1h20min','RealTime':'0','RouteSections':[" + sec("Underground", "2", "Linha Verde", 3700, "1")
                + "," + sec("Pedestrian", "0", "", 20, "0") + "," + sec("Bus", "1", "15E - Algés - Praça da Figueira", 600, "0")
                + "]},{'TravelTime_str':'35min','RealTime':'1','RouteSections':[]}]";
        a.getRouteCalc(new Gson().fromJson(json.replace('\'', '"'), new TypeToken<List<Routes>>() {}.getType()));
        AppTestSupport.idleMainUntil(() -> rows(a).getChildCount() > 0, 2_000);
        // a route without sections is dropped
        assertEquals(1, rows(a).getAdapter().getItemCount());
        View row = rows(a).getChildAt(0);
        // "1h20min" is shown as "1:20 h".
        assertEquals("1:20 h", text(row, R.id.tv_route_time));
        // The stop name is taken from BeginShortDescription, "Ir até estação Baixa-Chiado" giving
        // "Baixa-Chiado".
        assertEquals("Partida às 08:10 em Baixa-Chiado", text(row, R.id.tvRouteTitle));
        assertEquals(View.INVISIBLE, row.findViewById(R.id.ivRealTimeV).getVisibility());
        // a first leg that is not a walk keeps slot 0; a 20 m walk takes no slot; a tram shows its number
        assertEquals(R.drawable.subway_green, shadowOf(((ImageView) row.findViewById(R.id.iv_routesec_modo0)).getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, row.findViewById(R.id.ivRealTime0).getVisibility());
        // Only the part of OperatorRoute before " - " is shown, "15E".
        assertEquals("15E", text(row, R.id.tvNcarr1));
        assertEquals(R.drawable.small_tram, shadowOf(((ImageView) row.findViewById(R.id.ivModo1)).getDrawable()).getCreatedFromResId());
        // Slot 1 holds the last ride, so its arrow is hidden.
        assertEquals(View.GONE, row.findViewById(R.id.ivSeta1).getVisibility());

        a.rte_col.clear();
        // An empty answer adds no row and shows the noResults toast.
        a.getRouteCalc(new ArrayList<>());
        assertEquals(a.getString(R.string.noResults), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRotationListsEachAlternativeOnce() throws Exception {
        ActivityController<Route1Activity> c = Robolectric.buildActivity(Route1Activity.class, fromMain()).setup();
        waitCalc(c.get(), 1);
        int n = c.get().rte_col.size();
        // recreate builds a new activity that plans again, which is the second call.
        c.recreate();
        waitCalc(c.get(), 2);
        // The new list holds n rows, not the old and new answers together.
        assertEquals(n, rows(c.get()).getAdapter().getItemCount());
    }

    @Test
    public void aSwapBeforeTheEarlierAnswerListsOnlyTheLatestDirection() throws Exception {
        Route1Activity a = start(fromMain());
        int n = a.rte_col.size();
        a.findViewById(R.id.ib_troca_ini_fim).performClick();
        // Two swaps return to the first direction; together with the first calculation three
        // requests are made.
        a.findViewById(R.id.ib_troca_ini_fim).performClick();
        AppTestSupport.idleMainUntil(() -> calls.size() >= 3, 10_000);
        // After all three answers the list holds only n rows, not alternatives of both directions.
        assertEquals(n, rows(a).getAdapter().getItemCount());
    }

    @Test
    public void aRecycledAlternativeRowHidesTheSlotsItsRouteDoesNotUse() throws Exception {
        Route1Activity a = start(fromMain());
        a.rte_col.clear();
        String json = "[{'TravelTime_str':'40min','RealTime':'0','RouteSections':[" + sec("Underground", "2", "Linha Verde", 3700, "0")
                + "," + sec("Bus", "1", "15E - Algés - Praça da Figueira", 600, "1") + "]},{'TravelTime_str':'35min','RealTime':'0',"
                + "'RouteSections':[" + sec("Underground", "2", "Linha Verde", 3700, "0") + "]}]";
        a.getRouteCalc(new Gson().fromJson(json.replace('\'', '"'), new TypeToken<List<Routes>>() {}.getType()));
        RouteAltAdapter ad = (RouteAltAdapter) rows(a).getAdapter();
        // One holder is bound to both routes in turn, as a recycled row would be.
        RouteAltAdapter.ViewHolder h = ad.onCreateViewHolder(rows(a), 0);
        int[] slot1 = {R.id.ivborder1, R.id.ivModo1, R.id.tvNcarr1, R.id.ivRealTime1};
        ad.onBindViewHolder(h, 0);
        // The first route uses slot 1 for its bus, so all four of its views show.
        for (int id : slot1) assertEquals(View.VISIBLE, h.itemView.findViewById(id).getVisibility());
        ad.onBindViewHolder(h, 1);
        // The second route has one section, so slot 1's views must be GONE after rebinding.
        for (int id : slot1) assertEquals(View.GONE, h.itemView.findViewById(id).getVisibility());
    }

    @Test
    public void leavingWhileTheRoutesLoadAndReturningShowsThem() throws Exception {
        int n = calls.size() + 1;
        // Without setup() the activity is only created, started and resumed, so the calculation is
        // still pending.
        ActivityController<Route1Activity> c = Robolectric.buildActivity(Route1Activity.class, fromMain()).create().start().resume();
        // Leaving and returning before the reply arrives; the rows must still appear afterwards.
        c.pause().stop().restart().resume();
        waitCalc(c.get(), n);
        assertTrue(rows(c.get()).getAdapter().getItemCount() > 0);
    }
}
