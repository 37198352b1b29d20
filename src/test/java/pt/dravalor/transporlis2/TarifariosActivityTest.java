/*
 * Robolectric tests of the fares screen against the test server. The list, header and diagram
 * follow the municipality chosen in the spinner or on the image map, and the bottom bar passes on
 * the location the screen received. A stop and restart during loading must still show the fares,
 * and a late answer for an earlier choice must never replace the fares of a later one.
 */
package pt.dravalor.transporlis2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TarifariosActivityTest {

    @Before
    public void setUp() throws Exception {
        // The screen asks for fares as soon as its spinner is laid out, so the server must be up
        // before any activity is built.
        AppTestSupport.startServer();
    }

    /**
     * The target class is checked here, so a wrong navigation fails with a clear message instead
     * of failing later when the activity is built.
     */
    private static Intent next(Activity a, Class<?> to) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(to.getName(), i.getComponent().getClassName());
        return i;
    }

    /**
     * Binds row n into a fresh holder of view type 0 instead of laying the list out, then joins
     * the five fields, each followed by '|'. For example, the type Bilhete, the title, the
     * description, the operator Carris and the price 2,10 € give the string asserted below for
     * Lisboa's third row.
     */
    private static String row(RecyclerView rv, int n) {
        RecyclerView.ViewHolder h = rv.getAdapter().createViewHolder(rv, 0);
        rv.getAdapter().bindViewHolder(h, n);
        int[] ids = {R.id.tvTipo, R.id.tvTitulo, R.id.tvDescricao, R.id.tvOperador, R.id.tvPreco};
        StringBuilder sb = new StringBuilder();
        for (int id : ids) sb.append(((TextView) h.itemView.findViewById(id)).getText()).append('|');
        return sb.toString();
    }

    private static int diagram(TarifariosActivity a) {
        // Returns the resource id that the shown drawable was loaded from, as recorded by
        // Robolectric's shadow.
        return shadowOf(((ImageView) a.findViewById(R.id.ivDiagrama)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void faresOfTheMunicipalityChosenInTheSpinnerOrOnTheImageMap() throws Exception {
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        m.findViewById(R.id.btNavInfo).performClick();
        TarifariosActivity a = Robolectric.buildActivity(TarifariosActivity.class, next(m, TarifariosActivity.class)).setup().get();
        RecyclerView rv = a.findViewById(R.id.rvTarifarios);
        TextView conc = a.findViewById(R.id.tvConcelho);
        // A null adapter means no fares are shown yet, so this waits up to ten seconds for the
        // first answer.
        AppTestSupport.idleMainUntil(() -> rv.getAdapter() != null, 10_000);
        // The spinner's first municipality has no fares of its own: only the metropolitan pass.
        assertEquals("Alcochete", conc.getText().toString());
        assertEquals(1, rv.getAdapter().getItemCount());
        assertTrue(row(rv, 0).startsWith("Passe|Passe Metropolitano|"));
        assertEquals(R.drawable.diagrama_alcochete, diagram(a));

        ((Spinner) a.findViewById(R.id.sp_concelhos)).setSelection(5);
        // Position 5 is Lisboa. The test waits for both the count of 7 and the header, so that
        // neither Alcochete's single-row list nor its header can pass for Lisboa's.
        AppTestSupport.idleMainUntil(() -> rv.getAdapter().getItemCount() == 7 && "Lisboa".contentEquals(conc.getText()), 10_000);
        assertEquals("Lisboa", conc.getText().toString());
        assertEquals("Bilhete|Bilhete de bordo Carris|Uma viagem em autocarro ou elétrico|Carris|2,10 €|", row(rv, 2));
        assertEquals(R.drawable.diagrama_lisboa, diagram(a));

        // The image-map button must also move the spinner, to position 15 as checked below, and
        // load Setúbal's two fares.
        a.findViewById(R.id.btSetubal).performClick();
        AppTestSupport.idleMainUntil(() -> rv.getAdapter().getItemCount() == 2 && row(rv, 1).contains("Fertagus"), 10_000);
        assertEquals("Setúbal", conc.getText().toString());
        assertEquals(15, ((Spinner) a.findViewById(R.id.sp_concelhos)).getSelectedItemPosition());
        assertTrue(row(rv, 1).contains("Bilhete Fertagus Setúbal - Lisboa|Uma viagem através da ponte|Fertagus|4,80 €"));
        assertEquals(R.drawable.diagrama_setubal, diagram(a));

        a.findViewById(R.id.btMaisInfo).performClick();
        // More info must open the fares link from the string resources as a view intent.
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(a.getString(R.string.FaresMoreInfoLink), web.getDataString());
    }

    @Test
    public void bottomBarHandsOnTheLocationItWasGiven() {
        // The location arrives as lat, lon and morada. Each bottom-bar target must get it under
        // its own names: lat1, lon1 and morada1 for the stops screen, lat and morada for
        // timetables, and lon for the main map.
        Intent h = new Intent(RuntimeEnvironment.getApplication(), HorariosActivity.class)
                .putExtra("lat", 38.714).putExtra("lon", -9.139).putExtra("morada", "Rossio");
        HorariosActivity ho = Robolectric.buildActivity(HorariosActivity.class, h).setup().get();
        ho.findViewById(R.id.btNavInfo).performClick();
        TarifariosActivity a = Robolectric.buildActivity(TarifariosActivity.class, next(ho, TarifariosActivity.class)).setup().get();

        a.findViewById(R.id.btNavParagens).performClick();
        Intent s = next(a, StopsActivity.class);
        assertEquals(38.714, s.getDoubleExtra("lat1", 0), 1e-9);
        assertEquals(-9.139, s.getDoubleExtra("lon1", 0), 1e-9);
        assertEquals("Rossio", s.getStringExtra("morada1"));
        a.findViewById(R.id.btNavHorarios).performClick();
        Intent t = next(a, HorariosActivity.class);
        assertEquals(38.714, t.getDoubleExtra("lat", 0), 1e-9);
        assertEquals("Rossio", t.getStringExtra("morada"));
        a.findViewById(R.id.btNavPercursos).performClick();
        assertEquals(-9.139, next(a, MainActivity.class).getDoubleExtra("lon", 0), 1e-9);
    }

    @Test
    public void leavingWhileTheFaresLoadAndReturningShowsThem() throws Exception {
        // The controller is kept so the lifecycle can be driven by hand.
        ActivityController<TarifariosActivity> c = Robolectric.buildActivity(TarifariosActivity.class).setup();
        // the spinner's first selection asks for its fares once laid out
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The screen is left and re-entered while the first answer may still be pending, and the
        // single Alcochete row must still appear after resume.
        c.pause().stop().restart().resume();
        RecyclerView rv = c.get().findViewById(R.id.rvTarifarios);
        AppTestSupport.idleMainUntil(() -> rv.getAdapter() != null, 10_000);
        assertEquals(1, rv.getAdapter().getItemCount());
    }

    @Test
    public void anEarlierMunicipalitysLateAnswerDoesNotReplaceTheFaresOfTheOneChosenAfterIt() throws Exception {
        TarifariosActivity a = Robolectric.buildActivity(TarifariosActivity.class).setup().get();
        RecyclerView rv = a.findViewById(R.id.rvTarifarios);
        AppTestSupport.idleMainUntil(() -> rv.getAdapter() != null, 10_000);
        // Setúbal is chosen while Lisboa's answer waits on the main looper, so that answer comes first.
        AppTestSupport.answerHeld(a, "Lisboa", () -> ((Spinner) a.findViewById(R.id.sp_concelhos)).setSelection(5));
        a.findViewById(R.id.btSetubal).performClick();
        // The second check runs while waiting, so Lisboa's seven fares showing even once under
        // Setúbal fails the test.
        AppTestSupport.runTasksUntil(() -> rv.getAdapter().getItemCount() == 2 && row(rv, 1).contains("Fertagus"),
                () -> assertNotEquals("Lisboa's fares under Setúbal", 7, rv.getAdapter().getItemCount()), 10_000);
        assertEquals("Setúbal", ((TextView) a.findViewById(R.id.tvConcelho)).getText().toString());
        assertTrue(row(rv, 1).contains("Bilhete Fertagus Setúbal - Lisboa"));
    }
}
