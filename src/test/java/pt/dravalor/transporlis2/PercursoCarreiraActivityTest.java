package pt.dravalor.transporlis2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pt.dravalor.transporlis2.TimetableTestSupport.*;

import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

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

@RunWith(RobolectricTestRunner.class)
public class PercursoCarreiraActivityTest {

    @Before
    public void setUp() throws Exception {
        track();
    }

    /** The extras the screen reads: a stop of line 728 (a Paragens row) and the current position. */
    private static PercursoCarreiraActivity open() throws Exception {
        // codPar "1003" is the key the favourites table uses (see 338), and codParagem "10103" is
        // what sharing shows. latP and lonP place the stop; lat and lon are the current position.
        return start(PercursoCarreiraActivity.class, new Intent()
                .putExtra("codPar", "1003").putExtra("codParagem", "10103").putExtra("nomeParagem", "Alcântara")
                .putExtra("numCarr", "728").putExtra("nomeCarreira", "728 - Restelo - Gare do Oriente").putExtra("hora", "10:10")
                .putExtra("operador", "Carris").putExtra("codOp", "1").putExtra("codCarr", "728")
                .putExtra("latP", 38.7033).putExtra("lonP", -9.1773).putExtra("lat", 38.7040).putExtra("lon", -9.1790)
                .putExtra("raio", "200"));
    }

    @Test
    public void j16RouteListsTheLinesStopsWithTheChosenOneMarked() throws Exception {
        PercursoCarreiraActivity a = open();
        assertEquals("728 - Restelo - Gare do Oriente|728|Carris", text(a, R.id.tvTitulo) + "|" + text(a, R.id.tvNumCarr) + "|"
                + text(a, R.id.tvOperadorCarr));
        ListView lv = a.findViewById(R.id.lvPercCarr);
        assertEquals(10, lv.getCount());
        View row = lv.getAdapter().getView(2, null, lv);
        // Row index 2 is the chosen stop: it shows "Alcântara 3 : 10", and its icon is the only
        // one checked for a colour filter. Row 0 has none.
        assertEquals("Alcântara 3 : 10", text(row, R.id.tvSubtitulo) + " " + text(row, R.id.tvSegNum));
        assertNotNull(((ImageView) row.findViewById(R.id.ivPar)).getColorFilter());
        assertNull(((ImageView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.ivPar)).getColorFilter());
        GoogleMap map = map(a, R.id.mapPercCarr);
        // The camera starts on the chosen stop's latitude at zoom 16.
        assertEquals(38.7033, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(16, map.getCameraPosition().zoom, 0);
        // Tapping the last row, index 9, moves the camera to that stop.
        lv.performItemClick(null, 9, 9);
        assertEquals(38.7676, map.getCameraPosition().target.latitude, 1e-9);
        // The second pass calls onMapReady again and must still find 12 markers and drawn lines,
        // so a repeated ready callback does not add copies. The map's private lists are read
        // through reflection.
        for (int late = 0; late < 2; late++) {
            assertEquals(12, ReflectionHelpers.<List<?>>getField(map, "marcadores").size());
            assertFalse(ReflectionHelpers.<List<?>>getField(map, "linhas").isEmpty());
            a.onMapReady(map);
        }
    }

    @Test
    public void j14MarkerTapOpensStreetViewWhichLeadsBackToTheRoute() throws Exception {
        PercursoCarreiraActivity a = open();
        // A marker at the stop's position is built and passed straight to onMarkerClick, which
        // selects it for the street-view button.
        a.onMarkerClick(new Marker(new MarkerOptions().position(new LatLng(38.7033, -9.1773)), new ArrayList<>()));
        a.findViewById(R.id.bt_streetview).performClick();
        Intent sv = next(a);
        assertEquals("PercursoCarreiraAct", sv.getStringExtra("parentAct"));
        assertEquals(38.7033, sv.getDoubleExtra("lat1", 0), 0);
        StreetViewActivity s = Robolectric.buildActivity(StreetViewActivity.class, sv).setup().get();
        assertEquals(PercursoCarreiraActivity.class.getName(), s.getSupportParentActivityIntent().getComponent().getClassName());
    }

    @Test
    public void j17StarStoresAndRemovesTheStopAsFavourite() throws Exception {
        PercursoCarreiraActivity a = open();
        ImageButton star = a.findViewById(R.id.ibAdd2Favoritos);
        // A separate database handle checks what the star stored; it is closed at the end.
        SqlData db = new SqlData(a);
        star.performClick();
        assertTrue(db.isParFavorito("1003"));
        assertEquals(R.drawable.favourite1, shadowOf(star.getDrawable()).getCreatedFromResId());
        // A newly opened screen also shows the filled star, so the star's state is read from the
        // database on start.
        assertEquals(R.drawable.favourite1, shadowOf(((ImageButton) open().findViewById(R.id.ibAdd2Favoritos)).getDrawable())
                .getCreatedFromResId());
        // A second click removes the favourite and restores the empty star.
        star.performClick();
        assertFalse(db.isParFavorito("1003"));
        assertEquals(R.drawable.favourite, shadowOf(star.getDrawable()).getCreatedFromResId());
        db.close();
    }

    @Test
    public void j18ShareSendsTheStopsNameCodeOperatorAndPlace() throws Exception {
        PercursoCarreiraActivity a = open();
        a.findViewById(R.id.ibAdd2Share).performClick();
        Intent s = next(a);
        assertEquals(Intent.ACTION_SEND, s.getAction());
        assertEquals("text/plain", s.getType());
        // The text is "name - code (operator)", then a newline and the stop's latitude and
        // longitude.
        assertEquals("Alcântara - 10103 (Carris)\n38.7033 -9.1773", s.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void leavingWhileTheLineLoadsAndReturningShowsItsStopsAndRoute() throws Exception {
        // Only codPar, codOp and codCarr are given, enough for the screen to load the line.
        ActivityController<PercursoCarreiraActivity> c = Robolectric.buildActivity(PercursoCarreiraActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PercursoCarreiraActivity.class).putExtra("codPar", "1003")
                        .putExtra("codOp", "1").putExtra("codCarr", "728")).create().start().resume();
        c.pause().stop().restart().resume();
        ListView lv = c.get().findViewById(R.id.lvPercCarr);
        idle(() -> lv.getAdapter() != null);
        assertEquals(10, lv.getCount());
        assertEquals(View.GONE, c.get().findViewById(R.id.pbar).getVisibility());
        // After returning, the route lines must be drawn on the map, as well as the 10 stops
        // listed.
        assertFalse(ReflectionHelpers.<List<?>>getField(map(c.get(), R.id.mapPercCarr), "linhas").isEmpty());
    }
}
