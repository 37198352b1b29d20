/*
 * Lets the user set route-search options and hands them back to the caller with setResult.
 * onCreate fills the operator list from SqlData behind a leading all-operators entry and shows it
 * with OpsAdapter. The apply button calls returnResult, which reads the checkboxes, the operator
 * flags and the radio group, packs them into extras and finishes.
 */
package pt.dravalor.transporlis2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;

/**
 * Route options for Route1Activity: transport modes (modosABCM, one "1"/"0" flag each for
 * Autocarro, Barco, Comboio, Metro), operators (ops, CodOp list, "" for all) and the route type
 * (tipoPercurso), returned as result extras. Choosing operators clears the modes, so the operators
 * are the filter then.
 */
public class FilterActivity extends AppCompatActivity {

    private final Context myContext = this;
    CheckBox cbAutocarro, cbBarco, cbComboio, cbMetro;
    RadioGroup rgTipoPercurso;
    /**
     * Index 0 is always the all-operators entry added in onCreate, and returnResult relies on that
     * position.
     */
    List<Operator> opsList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter);

        setTitle(R.string.filtro_titulo);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        cbAutocarro = findViewById(R.id.cbAutocarro);
        cbBarco = findViewById(R.id.cbBarco);
        cbComboio = findViewById(R.id.cbComboio);
        cbMetro = findViewById(R.id.cbMetro);
        rgTipoPercurso = findViewById(R.id.rgTipoPercurso);

        // Position 0 is "all operators", which excludes the others (OpsAdapter).
        opsList.add(new Operator(0, getString(R.string.filtro_todos), getString(R.string.filtro_todos), true));
        SqlData sql = new SqlData(myContext);
        opsList.addAll(sql.getCalcListOperadoresUnique(this));
        // The helper is closed as soon as the list is read; the Operator objects stay in opsList.
        sql.close();
        ListView lvOps = findViewById(R.id.lvOps);
        lvOps.setAdapter(new OpsAdapter(this, R.layout.ops_listresults, opsList));

        Button btAplicar = findViewById(R.id.btAplicar);
        btAplicar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnResult();
            }
        });
    }

    /**
     * Clears all four mode boxes; if the user ticks none again, returnResult turns the resulting
     * "0000" into "1111".
     */
    public void uncheckModos() {
        cbAutocarro.setChecked(false);
        cbBarco.setChecked(false);
        cbComboio.setChecked(false);
        cbMetro.setChecked(false);
    }

    private void returnResult() {
        // One character per box in the order Autocarro, Barco, Comboio, Metro, so only Autocarro
        // and Metro ticked gives "1001".
        String modosABCM = flag(cbAutocarro) + flag(cbBarco) + flag(cbComboio) + flag(cbMetro);
        // no mode ticked: no mode filter
        if (modosABCM.equals("0000")) {
            modosABCM = "1111";
        }
        StringBuilder ops = new StringBuilder();
        // With the all entry checked, ops stays "" whatever else is ticked; otherwise the CodOp of
        // each checked row is joined with commas, e.g. rows with codes c2 and c5 give "c2,c5".
        if (!opsList.get(0).OpChecked) {
            for (int i = 1; i < opsList.size(); i++) {
                if (opsList.get(i).OpChecked) {
                    if (ops.length() > 0) {
                        ops.append(",");
                    }
                    ops.append(opsList.get(i).CodOp);
                }
            }
        }
        // 1 is the default and also the result when no radio button is checked (id -1); the two
        // named buttons give 2 and 4.
        int tipoPercurso = 1;
        if (rgTipoPercurso.getCheckedRadioButtonId() == R.id.rbMenosTransbordos) {
            tipoPercurso = 2;
        } else if (rgTipoPercurso.getCheckedRadioButtonId() == R.id.rbMenosAPe) {
            tipoPercurso = 4;
        }

        Intent result = new Intent();
        result.putExtra("modosABCM", modosABCM);
        result.putExtra("ops", ops.toString());
        result.putExtra("tipoPercurso", tipoPercurso);
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    private String flag(CheckBox cb) {
        return cb.isChecked() ? "1" : "0";
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
