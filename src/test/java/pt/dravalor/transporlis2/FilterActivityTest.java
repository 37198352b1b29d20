/*
 * Drives FilterActivity under Robolectric at a fixed screen size and checks the result intent
 * returned by the apply button: the four-character mode string, the comma list of operators, and
 * the route type. aplicar presses that button and also asserts that the activity is finishing with
 * RESULT_OK, so each test passes through that check before reading extras. operador reads a row of
 * the operator list by its visible position after idling the main looper.
 */
package pt.dravalor.transporlis2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class FilterActivityTest {

    private static RadioButton operador(FilterActivity f, int linha) {
        // Idling first lets pending list layout and click handling finish, so the row read
        // reflects the last click.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ListView lv = f.findViewById(R.id.lvOps);
        // getChildAt counts laid-out rows, so linha is a visible position. Row 0 is the entry
        // whose text is filtro_todos.
        return lv.getChildAt(linha).findViewById(R.id.cb_OpName);
    }

    private static Intent aplicar(FilterActivity f) {
        f.findViewById(R.id.btAplicar).performClick();
        assertTrue(f.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(f).getResultCode());
        return shadowOf(f).getResultIntent();
    }

    @Test
    public void theResultCarriesModesOperatorsAndRouteType() {
        FilterActivity f = Robolectric.buildActivity(FilterActivity.class).setup().get();
        Intent r = aplicar(f);
        // The defaults are all four modes on, an empty operator list, and route type 1.
        assertEquals("1111", r.getStringExtra("modosABCM"));
        assertEquals("", r.getStringExtra("ops"));
        assertEquals(1, r.getIntExtra("tipoPercurso", 0));

        f = Robolectric.buildActivity(FilterActivity.class).setup().get();
        ((CheckBox) f.findViewById(R.id.cbAutocarro)).setChecked(false);
        ((CheckBox) f.findViewById(R.id.cbMetro)).setChecked(false);
        ((RadioGroup) f.findViewById(R.id.rgTipoPercurso)).check(R.id.rbMenosAPe);
        r = aplicar(f);
        // Unchecking the bus and metro boxes turns the first and last of the four characters to 0,
        // which gives 0110. The rbMenosAPe button maps to route type 4.
        assertEquals("0110", r.getStringExtra("modosABCM"));
        assertEquals(4, r.getIntExtra("tipoPercurso", 0));
    }

    @Test
    public void choosingOperatorsClearsTheModesAndTheAllEntry() {
        FilterActivity f = Robolectric.buildActivity(FilterActivity.class).setup().get();
        assertEquals(f.getString(R.string.filtro_todos), operador(f, 0).getText().toString());
        assertTrue(operador(f, 0).isChecked());
        // Ticking operator rows 2 and 3 unticks the all entry in row 0 and the train mode box.
        operador(f, 2).performClick();
        operador(f, 3).performClick();
        assertFalse(operador(f, 0).isChecked());
        assertFalse(((CheckBox) f.findViewById(R.id.cbComboio)).isChecked());
        Intent r = aplicar(f);
        // no mode ticked counts as every mode; the operators (Metro de Lisboa, CP) filter
        assertEquals("1111", r.getStringExtra("modosABCM"));
        // The two ticked rows come back as the comma list 2,3 in their click order.
        assertEquals("2,3", r.getStringExtra("ops"));

        f = Robolectric.buildActivity(FilterActivity.class).setup().get();
        operador(f, 1).performClick();
        // Ticking the all entry after a single operator unticks that operator, and ops is empty in
        // the result.
        operador(f, 0).performClick();
        assertFalse(operador(f, 1).isChecked());
        assertEquals("", aplicar(f).getStringExtra("ops"));
    }
}
