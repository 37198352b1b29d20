/*
 * Checks HorariosCarreiraActivity, the timetable of one trip of a line, under Robolectric with
 * TimetableTestSupport's helpers. It covers the next trip's stops and times, the date and time
 * panel, the arrows that step between departures, the map's camera and drawing, Street View,
 * airport flights by day, favourites, help tips, error display, Stop's date parsing, recycled
 * rows, and late answers. line728 opens the activity with the extras a list row sends, and when
 * drives the panel's date and time dialogs. setUp saves the default time zone and tearDown
 * restores it, because one test sets it to UTC.
 */
package pt.dravalor.transporlis2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pt.dravalor.transporlis2.TimetableTestSupport.*;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class HorariosCarreiraActivityTest {
    /**
     * The default time zone from before the test, restored in tearDown.
     */
    private TimeZone zone;

    @Before
    public void setUp() throws Exception {
        track();
        zone = TimeZone.getDefault();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /** Line 728 as its row in HorariosActivity's list opens it. */
    private static HorariosCarreiraActivity line728(int codCarr) throws Exception {
        return start(HorariosCarreiraActivity.class, new Intent().putExtra("codOp", 1).putExtra("codCarr", codCarr)
                .putExtra("opNome", "Carris").putExtra("carrNome", "Restelo - Gare do Oriente").putExtra("carrN", "728")
                .putExtra("modo", 1).putExtra("tipo", 1));
    }

    private static RecyclerView stops(HorariosCarreiraActivity a) {
        return a.findViewById(R.id.rvHorarioCarreira);
    }

    private static String first(HorariosCarreiraActivity a) {
        // The first stop's departure time, which the tests read as the trip's start.
        return texts(stops(a), R.id.tvHoraPartida).get(0);
    }

    private static void click(HorariosCarreiraActivity a, int id) throws Exception {
        a.findViewById(id).performClick();
        settle();
    }

    /** Picks a date (unless y is 0) and a time in the panel's dialogs and presses done. */
    private static void when(HorariosCarreiraActivity a, int y, int m0, int d, int h, int min) throws Exception {
        // The time button opens painel_data_hora, and done closes it again. Both states are
        // asserted so that a panel failing to toggle shows up here.
        a.findViewById(R.id.btHoraViagem).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.painel_data_hora).getVisibility());
        // A y of 0 keeps the date already set and changes only the time.
        if (y > 0) {
            a.findViewById(R.id.ibData).performClick();
            ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(y, m0, d);
            ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle(() -> true);
        }
        a.findViewById(R.id.ibHora).performClick();
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(h, min);
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(() -> true);
        // click settles after done, so the new trip has loaded before the panel check and the
        // callers' reads.
        click(a, R.id.btAltDataHoraDone);
        assertEquals(View.GONE, a.findViewById(R.id.painel_data_hora).getVisibility());
    }

    @Test
    public void j8ListRowOpensTheLinesNextTripWithStopsTimesAndMap() throws Exception {
        // morningClock is set first because the expected first departure, between 09:45 and 10:30,
        // depends on the current time.
        morningClock();
        HorariosActivity h = start(HorariosActivity.class, new Intent());
        RecyclerView rv = h.findViewById(R.id.rvLinhas);
        assertEquals("728", texts(rv, R.id.tvNcarr0).get(0));
        rv.getChildAt(0).performClick();
        HorariosCarreiraActivity a = start(HorariosCarreiraActivity.class, next(h));
        assertEquals(a.getString(R.string.autocarros), a.getSupportActionBar().getTitle());
        assertEquals("728 Restelo - Gare do Oriente Carris", text(a, R.id.tvNcarr0) + " " + text(a, R.id.tvNomeCarr) + " "
                + text(a, R.id.tvNomeOperador));
        List<String> names = texts(stops(a), R.id.tvSubtitulo);
        // The trip has ten stops from Restelo to Gare do Oriente, and the last stop's sequence
        // label reads 10 : 10.
        assertEquals(10, names.size());
        assertEquals("Restelo Gare do Oriente", names.get(0) + " " + names.get(9));
        assertEquals("10 : 10", texts(stops(a), R.id.tvSegNum).get(9));
        assertTrue(first(a).compareTo("09:45") > 0 && first(a).compareTo("10:30") < 0);
        GoogleMap map = map(a, R.id.mapPercCarr);
        LatLng c = map.getCameraPosition().target;
        // The camera target must lie inside the box spanned by the route's stops, with a zoom
        // below 18, the zoom used for a single stop in j11.
        assertTrue(c.latitude > 38.6977 && c.latitude < 38.7676 && c.longitude > -9.2107 && c.longitude < -9.0985);
        assertTrue(map.getCameraPosition().zoom < 18);
    }

    @Test
    public void j9DateAndTimePanelAsksForTheTripFromThatMoment() throws Exception {
        HorariosCarreiraActivity a = line728(728);
        // 5 January 2026 at 08:00 gives a first departure of 08:00, and the button starts with
        // 05-01-2026.
        when(a, 2026, 0, 5, 8, 0);
        assertEquals("08:00", first(a));
        assertTrue(text(a, R.id.btHoraViagem).startsWith("05-01-2026 "));
        a.findViewById(R.id.btHoraViagem).performClick();
        assertEquals("05-01-2026 08:00", text(a, R.id.tvData) + " " + text(a, R.id.tvHora));
        // btAgora resets the panel's date to today, formatted dd-MM-yyyy.
        a.findViewById(R.id.btAgora).performClick();
        assertEquals(new SimpleDateFormat("dd-MM-yyyy", Locale.UK).format(new Date()), text(a, R.id.tvData));
    }

    @Test
    public void j10ArrowsStepBetweenDeparturesAndTheDaysFirstTripStepsByTheMinute() throws Exception {
        HorariosCarreiraActivity a = line728(728);
        when(a, 2026, 0, 5, 8, 0);
        // From the 08:00 trip, right gives 08:10, and left twice gives 08:00 and then 07:45.
        click(a, R.id.ibRight);
        assertEquals("08:10", first(a));
        click(a, R.id.ibLeft);
        assertEquals("08:00", first(a));
        click(a, R.id.ibLeft);
        assertEquals("07:45", first(a));
        // Keeping the date and asking for 05:00 gives 05:45, the first trip shown. The left arrow
        // is then invisible, and right steps to 06:00.
        when(a, 0, 0, 0, 5, 0);
        assertEquals("05:45", first(a));
        assertEquals(View.INVISIBLE, a.findViewById(R.id.ibLeft).getVisibility());
        click(a, R.id.ibRight);
        assertEquals("06:00", first(a));
    }

    @Test
    public void j11j12TappingAStopZoomsToItAndItsButtonOpensTheStopsTimetable() throws Exception {
        morningClock();
        HorariosCarreiraActivity a = line728(728);
        GoogleMap map = map(a, R.id.mapPercCarr);
        texts(stops(a), R.id.tvSubtitulo);
        View row = stops(a).getChildAt(2);
        assertEquals(View.GONE, row.findViewById(R.id.bt_horariosCompleto).getVisibility());
        // Tapping the third stop row centres the map on 38.7033, -9.1773 at zoom 18. That row's
        // timetable button is GONE before the tap.
        row.performClick();
        assertEquals("38.7033 -9.1773 18.0", map.getCameraPosition().target.latitude + " "
                + map.getCameraPosition().target.longitude + " " + map.getCameraPosition().zoom);
        row.findViewById(R.id.bt_horariosCompleto).performClick();
        Intent p = next(a);
        // The stop button passes codPar 1003 for Alcântara, and the stop's timetable lists 728 and
        // 15E among its lines.
        assertEquals("1003 Alcântara", p.getStringExtra("codPar") + " " + p.getStringExtra("parNome"));
        HorariosParagemActivity s = start(HorariosParagemActivity.class, p);
        assertEquals("Alcântara Carris", text(s, R.id.tvNomePar) + " " + text(s, R.id.tvNomeOperador));
        assertTrue(texts(s.findViewById(R.id.rvHorarioParagem), R.id.tvNcarr0).containsAll(java.util.Arrays.asList("728", "15E")));
    }

    @Test
    public void j14MarkerTapOffersStreetViewOfThatPlace() throws Exception {
        HorariosCarreiraActivity a = line728(728);
        View sv = a.findViewById(R.id.bt_streetviewH);
        // A marker built here is passed to onMarkerClick. The Street View intent carries its
        // coordinates and parentAct HorariosCarreiraAct, and a map click hides the button again.
        a.onMarkerClick(new Marker(new MarkerOptions().position(new LatLng(38.7033, -9.1773)), new ArrayList<>()));
        assertEquals(View.VISIBLE, sv.getVisibility());
        sv.performClick();
        Intent i = next(a);
        assertEquals(StreetViewActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("HorariosCarreiraAct 38.7033 -9.1773", i.getStringExtra("parentAct") + " "
                + i.getDoubleExtra("lat1", 0) + " " + i.getDoubleExtra("lon1", 0));
        a.onMapClick(new LatLng(38.7, -9.1));
        assertEquals(View.GONE, sv.getVisibility());
    }

    @Test
    public void j15AirportLineFoundByNameShowsTheChosenDaysFlights() throws Exception {
        // With codOp 99, typing Partidas finds the airport line, and the first suggestion opens
        // it.
        HorariosActivity h = start(HorariosActivity.class, new Intent().putExtra("codOp", 99).putExtra("tipo", 0));
        ((AutoCompleteTextView) h.findViewById(R.id.et_pesquisas)).setText("Partidas");
        idle(() -> h.autoSuggestLinesAdapter.getCount() > 0);
        ((AutoCompleteTextView) h.findViewById(R.id.et_pesquisas)).getOnItemClickListener().onItemClick(null, null, 0, 0);
        HorariosCarreiraActivity a = start(HorariosCarreiraActivity.class, next(h));
        assertEquals(a.getString(R.string.aeroportos), a.getSupportActionBar().getTitle());
        assertEquals(View.VISIBLE, a.findViewById(R.id.paragensOpcoes).getVisibility());
        Spinner sp = a.findViewById(R.id.sp_dias_tipo);
        // The day spinner has 15 entries. The loop parses the first seven as dd-MM-yyyy dates to
        // learn their weekday.
        assertEquals(15, sp.getCount());
        Calendar c = Calendar.getInstance();
        for (int i = 0; i < 7; i++) {
            c.setTime(new SimpleDateFormat("dd-MM-yyyy", Locale.UK).parse((String) sp.getItemAtPosition(i)));
            sp.setSelection(i);
            settle();
            List<String> voos = texts(stops(a), R.id.tvNomeVoo);
            int dow = c.get(Calendar.DAY_OF_WEEK);
            // Flight FR7431 is missing on Saturdays and Sundays. Fridays list six flights and the
            // other days five.
            assertEquals(dow == Calendar.SATURDAY || dow == Calendar.SUNDAY, !voos.contains("FR7431"));
            assertEquals(dow == Calendar.FRIDAY ? 6 : 5, voos.size());
        }
        a.findViewById(R.id.bt_realtime_voos).performClick();
        String url = next(a).getDataString();
        // The live flights button opens a web address on the airport's site that ends with the
        // departures anchor.
        assertTrue(url, url.startsWith("https://www.aeroportolisboa.pt/") && url.endsWith("#departures"));
    }

    @Test
    public void j6StarOnTheTimetableTogglesTheLineAsFavourite() throws Exception {
        morningClock();
        HorariosCarreiraActivity a = line728(728);
        SqlData db = new SqlData(a);
        a.findViewById(R.id.ibAdd2Favoritos).performClick();
        assertTrue(db.isCarFavorito(728));
        ImageView star = line728(728).findViewById(R.id.ibAdd2Favoritos);
        assertEquals(R.drawable.star_full, shadowOf(star.getDrawable()).getCreatedFromResId());
        star.performClick();
        assertFalse(db.isCarFavorito(728));
        db.close();
    }

    @Test
    public void j26HelpTipsOverTheTimeButtonThenTheNextArrow() throws Exception {
        morningClock();
        SqlData db = new SqlData(org.robolectric.RuntimeEnvironment.getApplication());
        db.UpdPreference("showHelp", 1);
        db.close();
        HorariosCarreiraActivity a = line728(728);
        // The first tip is over the time button. Dismissing it brings up the tip for the right
        // arrow.
        assertEquals(a.getString(R.string.Help_HorariosCarreira_BtHoraViagem), tip());
        popup().dismiss();
        settle();
        assertEquals(a.getString(R.string.Help_HorariosCarreira_BtRight), tip());
    }

    @Test
    public void unknownLineOrNoServerShowsNoResultsAndHidesTheArrows() throws Exception {
        HorariosCarreiraActivity a = line728(9999);
        assertEquals(a.getString(R.string.noResults), text(a, R.id.btHoraViagem));
        assertEquals(View.INVISIBLE, a.findViewById(R.id.ibRight).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.ibLeft).getVisibility());
        String base = System.getProperty("pt.dravalor.transporlis2.api");
        // With the api property pointed at this local address, the request fails, shown by the
        // no-connection toast and the hidden progress bar. The finally block puts the previous
        // value back for the later tests.
        System.setProperty("pt.dravalor.transporlis2.api", "http://127.0.0.1:1/");
        try {
            HorariosCarreiraActivity b = line728(728);
            assertEquals(b.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());
            assertEquals(View.GONE, b.findViewById(R.id.pbar).getVisibility());
        } finally {
            System.setProperty("pt.dravalor.transporlis2.api", base);
        }
    }

    @Test
    public void stopDatesReadWithOrWithoutAPositiveZone() {
        // UTC makes the formatted string fixed: 1705305600000 ms is 1 705 305 600 s, which is
        // 2024-01-15 00:00 UTC plus 28 800 s, that is 08:00.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // The number inside Date( ) is read as epoch milliseconds, and an offset suffix of +0000
        // or +0100 leaves that instant unchanged.
        for (String d : new String[]{"/Date(1705305600000)/", "/Date(1705305600000+0000)/", "/Date(1705305600000+0100)/"}) {
            Stop s = new Gson().fromJson("{\"DateTime\":\"" + d + "\"}", Stop.class);
            assertEquals(d, 1705305600000L, s.GetDateTime().getTime());
            assertEquals("15-01-2024 08:00", s.GetDateTimeAsString());
        }
        // An empty DateTime gives a null date, and a Stop with no DateTime gives a null string.
        assertNull(new Gson().fromJson("{\"DateTime\":\"\"}", Stop.class).GetDateTime());
        assertNull(new Stop().GetDateTimeAsString());
    }

    @Test
    public void aRecycledStopOrFlightRowShowsNoTimeWhereItsStopHasNone() throws Exception {
        morningClock();
        RecyclerView rv = stops(line728(728));
        StopsCarreiraAdapter ad = (StopsCarreiraAdapter) rv.getAdapter();
        // A holder is created and bound to row 0 by hand and shows a time. Rebinding it to a stop
        // whose Hora is 00:00 must clear that time.
        StopsCarreiraAdapter.ViewHolder h = ad.onCreateViewHolder(rv, 0);
        ad.onBindViewHolder(h, 0);
        assertFalse(text(h.itemView, R.id.tvHoraPartida).isEmpty());
        ParagensCarreira p = new ParagensCarreira();
        p.N = 2;
        p.Hora = "00:00";
        h.setData(p, 1);
        assertEquals("", text(h.itemView, R.id.tvHoraPartida));

        RecyclerView fl = stops(start(HorariosCarreiraActivity.class, new Intent().putExtra("codOp", 99).putExtra("codCarr", 41021)
                .putExtra("opNome", "Ana").putExtra("carrNome", "Aeroporto de Lisboa - Partidas").putExtra("modo", 5)));
        StopsVoosAdapter va = (StopsVoosAdapter) fl.getAdapter();
        StopsVoosAdapter.ViewHolder v = va.onCreateViewHolder(fl, 0);
        va.onBindViewHolder(v, 0);
        assertFalse(text(v.itemView, R.id.tvHoraPartida).isEmpty() || text(v.itemView, R.id.tvHoraChegada).isEmpty());
        // The flight holder is rebound with Hora null and Hora_Fim 00:00. Both the departure text
        // and the arrival text must then be empty.
        p.Hora = null;
        p.Hora_Fim = "00:00";
        v.setData(p, 1);
        assertEquals("|", text(v.itemView, R.id.tvHoraPartida) + "|" + text(v.itemView, R.id.tvHoraChegada));
    }

    private static String drawn(GoogleMap map) {
        // Counts the map's marker and line lists, read by reflection from the marcadores and
        // linhas fields.
        return ReflectionHelpers.<List<?>>getField(map, "marcadores").size() + " markers "
                + ReflectionHelpers.<List<?>>getField(map, "linhas").size() + " lines";
    }

    @Test
    public void aNewDateOrTimeRedrawsTheMapInsteadOfDrawingOverIt() throws Exception {
        HorariosCarreiraActivity a = line728(728);
        GoogleMap map = map(a, R.id.mapPercCarr);
        when(a, 2026, 0, 5, 8, 0);
        // Ten stops draw ten markers and nine lines between them. A second date keeps those
        // counts, so the old drawing is replaced, not added to.
        assertEquals("10 markers 9 lines", drawn(map));
        when(a, 2026, 0, 6, 9, 0);
        assertEquals("10 markers 9 lines", drawn(map));

        HorariosCarreiraActivity v = start(HorariosCarreiraActivity.class, new Intent().putExtra("codOp", 99)
                .putExtra("codCarr", 41021).putExtra("modo", 5).putExtra("tipo", 0));
        GoogleMap vm = map(v, R.id.mapPercCarr);
        ((Spinner) v.findViewById(R.id.sp_dias_tipo)).setSelection(1, false);
        settle();
        int voos = texts(stops(v), R.id.tvNomeVoo).size();
        // For the flights of the chosen day, n flights draw n + 1 markers and n lines.
        assertEquals((voos + 1) + " markers " + voos + " lines", drawn(vm));
    }

    @Test
    public void leavingWhileTheTripLoadsAndReturningShowsIt() throws Exception {
        morningClock();
        ActivityController<HorariosCarreiraActivity> c = Robolectric.buildActivity(HorariosCarreiraActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), HorariosCarreiraActivity.class).putExtra("codOp", 1)
                        .putExtra("codCarr", 728).putExtra("modo", 1).putExtra("tipo", 1)).create().start().resume();
        // The cycle runs straight after resume, while the trip may still be loading. The list must
        // then fill with its ten stops and the progress bar end up gone.
        c.pause().stop().restart().resume();
        idle(() -> stops(c.get()).getAdapter() != null);
        assertEquals(10, stops(c.get()).getAdapter().getItemCount());
        assertEquals(View.GONE, c.get().findViewById(R.id.pbar).getVisibility());
    }

    @Test
    public void anEarlierDaysLateAnswerDoesNotReplaceTheFlightsOfTheDayChosenAfterIt() throws Exception {
        HorariosCarreiraActivity v = start(HorariosCarreiraActivity.class, new Intent().putExtra("codOp", 99)
                .putExtra("codCarr", 41021).putExtra("modo", 5).putExtra("tipo", 0));
        Spinner sp = v.findViewById(R.id.sp_dias_tipo);
        // Finds the positions of Friday and Saturday among the first seven dates in the spinner.
        int friday = 0, saturday = 0;
        Calendar c = Calendar.getInstance();
        for (int i = 0; i < 7; i++) {
            c.setTime(new SimpleDateFormat("dd-MM-yyyy", Locale.UK).parse((String) sp.getItemAtPosition(i)));
            if (c.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) friday = i;
            if (c.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) saturday = i;
        }
        sp.setSelection(friday);
        settle();
        int sat = saturday;
        // Friday is chosen again while Saturday's answer waits on the main looper, so that answer comes first.
        AppTestSupport.answerHeld(v, (String) sp.getItemAtPosition(sat), () -> sp.setSelection(sat));
        sp.setSelection(friday);
        // The stop condition is false, so tasks run up to the 1 000 ms limit. After each run the
        // check asserts Friday's six flights, which catches Saturday's held answer if it replaces
        // them.
        AppTestSupport.runTasksUntil(() -> false, () -> assertEquals(6, texts(stops(v), R.id.tvNomeVoo).size()), 1_000);
        settle();
        // After settling, Friday's six flights must still be shown.
        assertEquals(6, texts(stops(v), R.id.tvNomeVoo).size());
    }
}
