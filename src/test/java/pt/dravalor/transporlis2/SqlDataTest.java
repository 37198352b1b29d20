/*
 * Exercises the app's SQLite helper directly on the Robolectric application, one new helper per
 * test. Each test writes rows through the helper's public methods and reads them back through its
 * queries. Together they cover favourite places and routes, recent searches and routes, shown help
 * hints and stored permission answers. The last test runs an upgrade and checks that user data
 * survives it.
 */
package pt.dravalor.transporlis2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SqlDataTest {

    private SqlData db;

    @Before
    public void setUp() {
        db = new SqlData(RuntimeEnvironment.getApplication());
    }

    @Test
    public void homeAndWorkKeepOneSlotWhileOtherPlacesAccumulate() {
        db.newFavorito(1, "Rua A", "Casa", 0.0, 0.0, 38.71, -9.14);
        // A second home entry (type 1) replaces the first, while type 3 places add up.
        db.newFavorito(1, "Rua B", "Casa nova", 0.0, 0.0, 38.72, -9.15);
        db.newFavorito(3, "Baixa", "Rossio", 0.0, 0.0, 38.714, -9.139);
        db.newFavorito(3, "Belém", "Mosteiro", 0.0, 0.0, 38.697, -9.206);
        List<Favoritos> casa = db.getFavoritos(null, 1);
        assertEquals(1, casa.size());
        assertEquals("Casa nova", casa.get(0).getNome());
        assertEquals(2, db.getFavoritos(null, 3).size());

        db.delFavoritoAll();
        assertEquals(0, db.getFavoritos(null, 3).size());
        // Clearing all favourites leaves the home slot in place.
        assertEquals(1, db.getFavoritos(null, 1).size());
    }

    @Test
    public void favouritePlaceAndRouteAreFoundThenRemoved() {
        db.newFavorito(3, "Baixa", "Rossio", 0.0, 0.0, 38.714, -9.139);
        db.newFavorito(5, "Rossio", "Belém", 38.714, -9.139, 38.697, -9.206);
        assertTrue(db.isFavorito(3, "Baixa", "Rossio", 0.0, 0.0, 38.714, -9.139));
        assertTrue(db.isFavorito(5, "Rossio", "Belém", 38.714, -9.139, 38.697, -9.206));
        // Matching is exact on coordinates, so 38.7141 differs from 38.714.
        assertFalse(db.isFavorito(3, "Baixa", "Rossio", 0.0, 0.0, 38.7141, -9.139));

        db.delFavorito(3, "Baixa", "Rossio", 0.0, 0.0, 38.714, -9.139);
        db.delPerFavorito(5, "Rossio", "Belém", 38.714, -9.139, 38.697, -9.206);
        assertFalse(db.isFavorito(3, "Baixa", "Rossio", 0.0, 0.0, 38.714, -9.139));
        assertFalse(db.isFavorito(5, "Rossio", "Belém", 38.714, -9.139, 38.697, -9.206));
    }

    @Test
    public void recentSearchesAndRoutesComeBackNewestFirstAndLimited() {
        db.newSearch("Rossio", "Baixa", "Estação", 38.714, -9.139);
        db.newSearch("Belém", "Lisboa", "Monumento", 38.697, -9.206);
        db.newSearch("Oriente", "Parque das Nações", "Estação", 38.767, -9.099);
        // Repeating the first search's name and coordinates adds no row and does not move it up.
        // The newest-first list is therefore Oriente, then Belém.
        db.newSearch("Rossio", "Outra morada", "Estação", 38.714, -9.139);
        ArrayList<Pesquisas> pesq = db.getPesquisas(2);
        assertEquals(2, pesq.size());
        assertEquals("Oriente", pesq.get(0).Nome);
        assertEquals("Belém", pesq.get(1).Nome);
        assertEquals(3, db.getPesquisas(10).size());

        db.newPercurso("A", "B", 1.0, 1.0, 2.0, 2.0, "1,2", 0, "", true);
        db.newPercurso("C", "D", 3.0, 3.0, 4.0, 4.0, "1", 1, "", false);
        // This third route repeats A to B with new modes, so two routes remain and the A to B row
        // now has modes "3".
        db.newPercurso("A", "B", 1.0, 1.0, 2.0, 2.0, "3", 0, "", true);
        ArrayList<Percursos> per = db.getPercursos(null, "1");
        assertEquals(1, per.size());
        assertEquals("3", per.get(0).TransportModes);
        assertEquals(2, db.getPercursos(null, "").size());
    }

    @Test
    public void helpShowsOncePerViewAndContextUntilCleared() {
        View v = new View(RuntimeEnvironment.getApplication());
        v.setId(42);
        // The first call for a view id and context returns true, later calls return false. A
        // different context counts separately.
        assertTrue(db.showHelp(v, "Main"));
        assertFalse(db.showHelp(v, "Main"));
        assertTrue(db.showHelp(v, "Stops"));
        db.delHelp();
        assertTrue(db.showHelp(v, "Main"));
    }

    @Test
    public void permissionAnswersAreStoredAndReadBack() {
        String[] fine = {Manifest.permission.ACCESS_FINE_LOCATION};
        assertFalse(db.existPermission(fine[0]));
        // Answer 0 is stored as denied and 1 as granted. The row exists after either.
        db.savePermissions(fine, 0);
        assertTrue(db.existPermission(fine[0]));
        assertFalse(db.havePermission(fine[0]));
        db.savePermissions(fine, 1);
        assertTrue(db.havePermission(fine[0]));
        assertTrue(db.getPermissions(fine, 1));
        assertFalse(db.getPermissions(fine, 0));
    }

    @Test
    public void upgradeKeepsUserRowsAndReseedsOperators() {
        db.newUser("Ana", "ana@example.org", "uid-1");
        db.editUser("uid-1", "tok");
        db.newFavorito(2, "Rua C", "Trabalho", 0.0, 0.0, 38.73, -9.15);
        SQLiteDatabase w = db.getWritableDatabase();
        int ops = count(w, "OPERADORES");
        w.execSQL("DELETE FROM OPERADORES WHERE CODOP = 1");
        // Run on a table missing one operator row. The upgrade must restore every operator and
        // keep the user, its token and the favourites.
        db.onUpgrade(w, 18, 20);
        assertEquals(ops, count(w, "OPERADORES"));
        assertEquals("Carris", db.getOpSigla(1));
        assertEquals("tok", db.isUserLogged().Token);
        assertEquals(1, db.getFavoritos(null, 2).size());
    }

    private static int count(SQLiteDatabase w, String table) {
        // COUNT(*) returns exactly one row, and try-with-resources closes the cursor.
        try (Cursor c = w.rawQuery("SELECT COUNT(*) FROM " + table, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }
}
