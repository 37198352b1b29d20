/*
 * Robolectric tests for the stop-departures screen. The first test walks from the stops list to
 * one stop's departures and then into one trip's timetable, checking the extras each intent
 * carries. The other tests check how StopTime splits its fields, how a rebound row blanks a
 * midnight time, that a load begun before pause and resume still shows, and that a timetable
 * delivered before the map exists still gets its marker. setUp and tearDown share the zone field,
 * so the default time zone returned by morningClock is restored after every test.
 */
package pt.dravalor.transporlis2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static pt.dravalor.transporlis2.TimetableTestSupport.*;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class HorariosParagemActivityTest {
    /**
     * Set from morningClock in setUp and handed back to TimeZone.setDefault in tearDown, so one
     * test's zone never reaches the next test.
     */
    private TimeZone zone;

    @Before
    public void setUp() throws Exception {
        track();
        zone = morningClock();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void j13StopsScreenOpensTheStopsDeparturesAndARowOpensThatTripAtTheStop() throws Exception {
        // The stops screen is opened at a fixed point with an address, and the first row's
        // subtitle must begin with that address.
        StopsActivity st = start(StopsActivity.class, new Intent().putExtra("lat1", 38.7033).putExtra("lon1", -9.1773)
                .putExtra("morada1", "Alcântara"));
        RecyclerView rs = st.findViewById(R.id.rvStops);
        // Rows can only be read once the adapter is attached, so the test waits for it first.
        idle(() -> rs.getAdapter() != null);
        assertTrue(texts(rs, R.id.tvSubtitulo).get(0).startsWith("Alcântara"));
        // The intent captured from the icon click is the one used to start the departures screen,
        // so its extras are exactly what the stops screen sent.
        rs.getChildAt(0).findViewById(R.id.ivHorPar).performClick();
        Intent p = next(st);
        assertEquals(HorariosParagemActivity.class.getName(), p.getComponent().getClassName());
        HorariosParagemActivity a = start(HorariosParagemActivity.class, p);
        assertTrue(text(a, R.id.tvNomePar).startsWith("Alcântara"));
        assertEquals("Carris", text(a, R.id.tvNomeOperador));
        RecyclerView rv = a.findViewById(R.id.rvHorarioParagem);
        List<String> times = texts(rv, R.id.tvHoraPartida);
        assertTrue(times.size() > 4);
        // Times are compared as strings, and for zero-padded HH:mm text that is time order, e.g.
        // "08:05" sorts before "08:12".
        for (int i = 1; i < times.size(); i++) assertTrue(times.get(i).compareTo(times.get(i - 1)) >= 0);
        assertTrue(texts(rv, R.id.tvNcarr0).contains("728"));
        assertEquals(18, map(a, R.id.mapParagem).getCameraPosition().zoom, 0);

        // Tapping the first departure must carry the stop code, that row's time and the original
        // latitude on to the trip screen.
        rv.getChildAt(0).performClick();
        Intent c = next(a);
        assertEquals("1003", c.getStringExtra("codPar"));
        assertEquals(times.get(0), c.getStringExtra("horaPar"));
        assertEquals(38.7033, c.getDoubleExtra("lat1", 0), 0);
        HorariosCarreiraActivity h = start(HorariosCarreiraActivity.class, c);
        RecyclerView trip = h.findViewById(R.id.rvHorarioCarreira);
        // If the stop is missing, indexOf gives -1 and the get below throws, failing the test. The
        // matched row must show the tapped time, and a colour filter on its stop icon marks it.
        int k = texts(trip, R.id.tvSubtitulo).indexOf("Alcântara");
        assertEquals(times.get(0), texts(trip, R.id.tvHoraPartida).get(k));
        assertNotNull(((ImageView) trip.getChildAt(k).findViewById(R.id.ivPar)).getColorFilter());
    }

    @Test
    public void stopTimeReadsItsTimeModeLineNumberAndTramType() {
        StopTime t = new StopTime();
        t.OpId = 1;
        t.Name = "28E - Martim Moniz - Prazeres";
        t.DateTime = "2024-01-15 08:05";
        assertEquals("08:05", t.getHora());
        assertEquals(1, t.getModoInt());
        assertEquals("28E", t.getCarrNum());
        assertEquals("Martim Moniz - Prazeres", t.getCarrNome());
        assertEquals(2, t.getType());
        // The same line under operator 11 gives type 0, so the type depends on the operator as
        // well as the line.
        t.OpId = 11;
        assertEquals(0, t.getType());
        // Under operator 13 with a bare time, the time comes back empty, the line number is empty
        // and the whole name is kept as the line name.
        t.OpId = 13;
        t.DateTime = "08:05";
        assertEquals("", t.getHora());
        assertEquals("3", t.getModo());
        assertEquals("", t.getCarrNum());
        assertEquals(t.Name, t.getCarrNome());
        t.OpId = 0;
        assertEquals("0", t.getModo());
    }

    @Test
    public void aRecycledDepartureRowShowsNoTimeForAMidnightPlaceholder() throws Exception {
        HorariosParagemActivity a = start(HorariosParagemActivity.class, new Intent().putExtra("codPar", "1003")
                .putExtra("parNome", "Alcântara - Carris").putExtra("codOp", 1).putExtra("opNome", "Carris").putExtra("modo", 1));
        RecyclerView rv = a.findViewById(R.id.rvHorarioParagem);
        StopHorariosAdapter ad = (StopHorariosAdapter) rv.getAdapter();
        // The holder is built and bound directly from the adapter, so the first binding puts a
        // real time in the view before it is rebound.
        StopHorariosAdapter.ViewHolder h = ad.onCreateViewHolder(rv, 0);
        ad.onBindViewHolder(h, 0);
        assertFalse(text(h.itemView, R.id.tvHoraPartida).isEmpty());
        StopTime t = new StopTime();
        t.OpId = 1;
        t.Name = "728 - Restelo - Gare do Oriente";
        t.DateTime = "2024-01-15 00:00";
        // Rebinding to a 00:00 departure must clear the time view rather than leave the earlier
        // row's time in it.
        h.setData(t, 1);
        assertEquals("", text(h.itemView, R.id.tvHoraPartida));
    }

    @Test
    public void leavingWhileTheTimetableLoadsAndReturningShowsIt() throws Exception {
        // Only the stop, name and operator extras are given. The screen is paused, stopped and
        // resumed before the load can finish, and afterwards the list must be filled and the
        // progress bar gone.
        ActivityController<HorariosParagemActivity> c = Robolectric.buildActivity(HorariosParagemActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), HorariosParagemActivity.class).putExtra("codPar", "1003")
                        .putExtra("parNome", "Alcântara").putExtra("codOp", 1)).create().start().resume();
        c.pause().stop().restart().resume();
        RecyclerView rv = c.get().findViewById(R.id.rvHorarioParagem);
        idle(() -> rv.getAdapter() != null);
        assertTrue(rv.getAdapter().getItemCount() > 0);
        assertEquals(View.GONE, c.get().findViewById(R.id.pbar).getVisibility());
    }

    @Test
    public void aTimetableBeforeTheMapStillGetsItsStopMarker() throws Exception {
        // The activity is only created, so the timetable below arrives before start and resume set
        // up the map.
        ActivityController<HorariosParagemActivity> c = Robolectric.buildActivity(HorariosParagemActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), HorariosParagemActivity.class)).create();
        StopTimetable t = new StopTimetable();
        t.Name = "Alcântara";
        t.Lat = 38.7033;
        t.Lon = -9.1773;
        // An empty line list is enough, because the marker and camera come from Name, Lat and Lon.
        t.StopTimeLines = new ArrayList<>();
        c.get().getStopTimetableResultList(t);
        GoogleMap m = map(c.start().resume().get(), R.id.mapParagem);
        // The map's callback sets mMap asynchronously, so the test waits for it before reading
        // markers.
        idle(() -> ReflectionHelpers.getField(c.get(), "mMap") != null);
        assertEquals(1, ReflectionHelpers.<List<?>>getField(m, "marcadores").size());
        // One string checks both values at once: the camera latitude 38.7033 and zoom 18.0.
        assertEquals("38.7033 18.0", m.getCameraPosition().target.latitude + " " + m.getCameraPosition().zoom);
    }
}
