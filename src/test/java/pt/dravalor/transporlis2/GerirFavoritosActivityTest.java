/*
 * Seeds the SqlData store with favourites or recent routes, opens GerirFavoritosActivity with the
 * extras the main screen's drawer sends, and checks three things: the listed rows, the
 * Route1Activity intent that a tapped row starts, and deletion through a row's menu. The row,
 * count, name, opened and rowMenu helpers come from MainActivityTest. The store is opened once per
 * test instance with the application context and is closed after each test.
 */
package pt.dravalor.transporlis2;

import static org.junit.Assert.assertEquals;
import static pt.dravalor.transporlis2.MainActivityTest.count;
import static pt.dravalor.transporlis2.MainActivityTest.name;
import static pt.dravalor.transporlis2.MainActivityTest.opened;
import static pt.dravalor.transporlis2.MainActivityTest.row;
import static pt.dravalor.transporlis2.MainActivityTest.rowMenu;

import android.content.Intent;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GerirFavoritosActivityTest {

    private final SqlData db = new SqlData(RuntimeEnvironment.getApplication());

    @After
    public void tearDown() {
        db.close();
    }

    /** Started as the main screen's drawer starts it. */
    private GerirFavoritosActivity start(Intent i) {
        // setClass points the intent at this activity and keeps the extras the caller put on it.
        i.setClass(RuntimeEnvironment.getApplication(), GerirFavoritosActivity.class);
        return Robolectric.buildActivity(GerirFavoritosActivity.class, i).setup().get();
    }

    @Test
    public void favouritesAreListedATapPlansTheTripAndOneIsDeleted() {
        // The fourth and fifth values are a start position. Casa and Rossio are stored with 0.0,
        // 0.0 there, and Belém has its own start point.
        db.newFavorito(1, "Rua Augusta 1", "Casa", 0.0, 0.0, 38.71, -9.137);
        db.newFavorito(3, "Praça D. Pedro IV", "Rossio", 0.0, 0.0, 38.714, -9.139);
        db.newFavorito(5, "Cais do Sodré", "Belém", 38.706, -9.144, 38.697, -9.206);
        // tipo 3 opens the favourites list here. lat, lon and morada are the current place, which
        // the tests expect as the trip start.
        GerirFavoritosActivity a = start(new Intent().putExtra("tipo", 3).putExtra("lat", 38.72).putExtra("lon", -9.14).putExtra("morada", "Aqui"));
        assertEquals(3, count(a, R.id.rvGerir));
        assertEquals("Casa", name(row(a, R.id.rvGerir, 0)));
        row(a, R.id.rvGerir, 1).performClick();
        // Rossio has no stored start, so its trip runs from the passed place, Aqui at 38.72, with
        // tipo 6.
        opened(a, Route1Activity.class, "tipo", 6, "lat1", 38.72, "morada1", "Aqui", "lat2", 38.714, "morada2", "Rossio");
        row(a, R.id.rvGerir, 2).performClick();
        // Belém has a stored start, so its trip runs from Cais do Sodré at 38.706 instead, with
        // tipo 5.
        opened(a, Route1Activity.class, "tipo", 5, "lat1", 38.706, "morada1", "Cais do Sodré", "morada2", "Belém");
        rowMenu(a, row(a, R.id.rvGerir, 1), R.id.apagar);
        assertEquals(2, count(a, R.id.rvGerir));
        // getFavoritos(null, 3) returning nothing shows that the deleted row was Rossio, the one
        // stored with 3 as its first value, and that it left the store as well as the list.
        assertEquals(0, db.getFavoritos(null, 3).size());
    }

    @Test
    public void recentRoutesAreListedATapPlansAgainAndOneIsDeleted() {
        db.newPercurso("Rossio", "Belém", 38.714, -9.139, 38.697, -9.206, "1111", 1, "", true);
        db.newPercurso("Oriente", "Cais do Sodré", 38.768, -9.099, 38.706, -9.144, "1111", 1, "", true);
        // tipo 4 lists recent routes newest first, so Oriente - Cais do Sodré, which was saved
        // second, is row 0.
        GerirFavoritosActivity a = start(new Intent().putExtra("tipo", 4));
        assertEquals("Oriente - Cais do Sodré", name(row(a, R.id.rvGerir, 0)));
        row(a, R.id.rvGerir, 1).performClick();
        // Tapping a route plans it again from its stored start and end, with tipo 5.
        opened(a, Route1Activity.class, "tipo", 5, "lat1", 38.714, "morada1", "Rossio", "lat2", 38.697, "morada2", "Belém");
        rowMenu(a, row(a, R.id.rvGerir, 0), R.id.apagar);
        assertEquals(1, count(a, R.id.rvGerir));
        // After row 0 is deleted, only Rossio - Belém is left in the store.
        assertEquals("Rossio - Belém", db.getPercursos(null, "").get(0).getNome());
    }
}
