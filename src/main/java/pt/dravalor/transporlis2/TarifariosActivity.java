/*
 * Shows public transport fares for one of eighteen municipalities, chosen either from a spinner or
 * by tapping a map button. Both paths set the header text and the diagram image, then call
 * getTarifariosByConc, which cancels any earlier request and queues a new Volley request tagged
 * "TarifariosConc" through AppSingleton. getFaresResultList takes a fares list and fills the
 * RecyclerView, while alert hides the progress bar and shows a message. The spinner positions, the
 * diagram switch and the map buttons' setSelection indices all depend on the one fixed order built
 * in getConcelhos. Coordinates and an address received in the launch intent are passed on when
 * moving to the other screens.
 */
package pt.dravalor.transporlis2;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.List;

public class TarifariosActivity extends AppCompatActivity {

    /**
     * The activity itself, kept as a field so the anonymous listeners below can pass it where a
     * Context is needed.
     */
    private final Context myContext = this;
    RecyclerView rvTarifarios;
    ImageView ivDiagrama;
    ProgressBar progressBar;

    /**
     * True from the moment a fares request is queued until getFaresResultList runs.
     */
    boolean inCalc = false;

    private TextView tvConcelho;
    /**
     * Municipality names in spinner order. Index i here must match case i in the diagram switch
     * and the setSelection(i) calls in btImageMapClicked.
     */
    ArrayList<String> concelhos_list;
    AppCompatSpinner sp_concelhos;
    /**
     * Set only by btImageMapClicked. The spinner path reads names from concelhos_list and leaves
     * this field unchanged.
     */
    private String concelho;

    /**
     * Launch coordinates and address. They stay 0 and null when the intent has no extras, and
     * NavGo forwards them only when both coordinates are non-zero.
     */
    private double lat1, lon1;
    private String morada1;

    /**
     * Replaced by a new adapter for every fares result rather than updated in place.
     */
    private FaresByConcAdapter ls_arrayAdapter;

    /**
     * Wires up the views and builds the municipality list before creating the spinner adapter that
     * wraps it. It then reads the launch extras and hooks up the more-info button.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tarifarios);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(true); // aparecer titulo ou nao
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ((Button)findViewById(R.id.btNavInfo)).setCompoundDrawablesWithIntrinsicBounds( 0, R.drawable.fares_1, 0, 0);
        ((Button)findViewById(R.id.btNavInfo)).setTextColor(getResources().getColor(R.color.pear));


        tvConcelho = findViewById(R.id.tvConcelho);
        progressBar = findViewById(R.id.pbar);
        sp_concelhos = findViewById(R.id.sp_concelhos);

        rvTarifarios = findViewById(R.id.rvTarifarios);
        ivDiagrama = findViewById(R.id.ivDiagrama);

        // The list's own size does not depend on its contents. Nested scrolling is turned off so
        // the list does not scroll separately from its parent.
        rvTarifarios.setHasFixedSize(true);
        rvTarifarios.setNestedScrollingEnabled(false);
        rvTarifarios.setLayoutManager(new LinearLayoutManager(this));

        // Must run before the spinner adapter is created, because that adapter is handed
        // concelhos_list.
        getConcelhos();

        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, concelhos_list);
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        sp_concelhos.setAdapter(adapter);
        // Selecting a municipality loads its fares and shows its diagram
        sp_concelhos.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    // Android also calls this when the spinner is first laid out at position 0, so
                    // the first municipality's fares and diagram load on opening. When the
                    // setSelection calls in btImageMapClicked change the position, they arrive
                    // here as well.
                    public void onItemSelected(
                            AdapterView<?> parent, View view, int position, long id) {
                        // The header shows the list entry directly. This path does not update the
                        // concelho field.
                        tvConcelho.setText( concelhos_list.get(position));
                        // Every selection queues a new request under the same tag used by onDestroy.
                        getTarifariosByConc(concelhos_list.get(position));
                        // Case n pairs with entry n of concelhos_list. For example, position 10 is
                        // Odivelas, the eleventh name added in getConcelhos.
                        switch (position) {
                            case 0:
                                ivDiagrama.setImageDrawable(ContextCompat.getDrawable(myContext, R.drawable.diagrama_alcochete));
                                break;
                            case 1:
                                ivDiagrama.setImageDrawable(ContextCompat.getDrawable(myContext, R.drawable.diagrama_almada));
                                break;
                            case 2:
                                ivDiagrama.setImageDrawable(ContextCompat.getDrawable(myContext, R.drawable.diagrama_amadora));
                                break;
                            case 3:
                                ivDiagrama.setImageDrawable(ContextCompat.getDrawable(myContext, R.drawable.diagrama_barreiro));
                                break;
                            case 4:
                                ivDiagrama.setImageDrawable(ContextCompat.getDrawable(myContext, R.drawable.diagrama_cascais));
                                break;
                            case 5:
                                ivDiagrama.setImageDrawable(ContextCompat.getDrawable(myContext, R.drawable.diagrama_lisboa));
                                break;
                            case 6:
                                ivDiagrama.setImageDrawable(ContextCompat.getDrawable(myContext, R.drawable.diagrama_loures));
                                break;
                            case 7:
                                ivDiagrama.setImageDrawable(ContextCompat.getDrawable(myContext, R.drawable.diagrama_mafra));
                                break;
                            case 8:
                                ivDiagrama.setImageDrawable(ContextCompat.getDrawable(myContext, R.drawable.diagrama_moita));
                                break;
                            case 9:
                                ivDiagrama.setImageDrawable(ContextCompat.getDrawable(myContext, R.drawable.diagrama_montijo));
                                break;
                            case 10:
                                ivDiagrama.setImageDrawable(ContextCompat.getDrawable(myContext, R.drawable.diagrama_odivelas));
                                break;
                            case 11:
                                ivDiagrama.setImageDrawable(ContextCompat.getDrawable(myContext, R.drawable.diagrama_oeiras));
                                break;
                            case 12:
                                ivDiagrama.setImageDrawable(ContextCompat.getDrawable(myContext, R.drawable.diagrama_palmela));
                                break;
                            case 13:
                                ivDiagrama.setImageDrawable(ContextCompat.getDrawable(myContext, R.drawable.diagrama_seixal));
                                break;
                            case 14:
                                ivDiagrama.setImageDrawable(ContextCompat.getDrawable(myContext, R.drawable.diagrama_sesimbra));
                                break;
                            case 15:
                                ivDiagrama.setImageDrawable(ContextCompat.getDrawable(myContext, R.drawable.diagrama_setubal));
                                break;
                            case 16:
                                ivDiagrama.setImageDrawable(ContextCompat.getDrawable(myContext, R.drawable.diagrama_sintra));
                                break;
                            case 17:
                                ivDiagrama.setImageDrawable(ContextCompat.getDrawable(myContext, R.drawable.diagrama_vfxira));
                                break;
                                default: break;
                        }
                    }

                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });

        // getExtras returns null when the intent carries no extras. In that case lat1 and lon1
        // keep their default 0 and morada1 stays null. A missing double key also reads as 0.
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            lat1 = extras.getDouble("lat1");
            lon1 = extras.getDouble("lon1");
            morada1 = extras.getString("morada1");
        }

        Button btMaisInfo = findViewById(R.id.btMaisInfo);

        btMaisInfo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                try {
                    // The target address comes from the FaresMoreInfoLink string resource and
                    // opens in whichever app handles ACTION_VIEW. Any exception from parsing the
                    // link or starting the app is swallowed and nothing is shown.
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.FaresMoreInfoLink)));
                    startActivity(i);
                } catch (Exception ex) {

                }
            }
        });

    }

    /**
     * Fills concelhos_list in the fixed order that every index in this class depends on. Adding or
     * moving an entry means updating the diagram switch in onCreate and each setSelection index in
     * btImageMapClicked to match.
     */
    private void getConcelhos(){
        concelhos_list = new ArrayList<>();
        concelhos_list.add(getResources().getString(R.string.alcochete));
        concelhos_list.add(getResources().getString(R.string.almada));
        concelhos_list.add(getResources().getString(R.string.amadora));
        concelhos_list.add(getResources().getString(R.string.barreiro));
        concelhos_list.add(getResources().getString(R.string.cascais));
        concelhos_list.add(getResources().getString(R.string.lisboa));
        concelhos_list.add(getResources().getString(R.string.loures));
        concelhos_list.add(getResources().getString(R.string.mafra));
        concelhos_list.add(getResources().getString(R.string.moita));
        concelhos_list.add(getResources().getString(R.string.montijo));
        concelhos_list.add(getResources().getString(R.string.odivelas));
        concelhos_list.add(getResources().getString(R.string.oeiras));
        concelhos_list.add(getResources().getString(R.string.palmela));
        concelhos_list.add(getResources().getString(R.string.seixal));
        concelhos_list.add(getResources().getString(R.string.sesimbra));
        concelhos_list.add(getResources().getString(R.string.setubal));
        concelhos_list.add(getResources().getString(R.string.sintra));
        concelhos_list.add(getResources().getString(R.string.vfxira));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Drops pending fares requests so that no result comes back after the screen is destroyed.
        // The tag must match the one in getTarifariosByConc.
        if (AppSingleton.getInstance(this).getRequestQueue() != null)
            AppSingleton.getInstance(this).cancelPendingRequests("TarifariosConc");

    }

    /**
     * Click handler for the map buttons, dispatched by view id. Each case stores the municipality
     * name, shows its diagram and moves the spinner to the matching index without animation; the
     * header and a fresh fares request then use that name. Moving the spinner can also fire
     * onItemSelected, which queues its own request. The cancel in getTarifariosByConc keeps only
     * the request queued last pending.
     */
    public void btImageMapClicked(View v){
        switch (v.getId()){
            case R.id.btAlcochete: {
                concelho = getResources().getString(R.string.alcochete);
                ivDiagrama.setImageDrawable(ContextCompat.getDrawable(myContext, R.drawable.diagrama_alcochete));
                sp_concelhos.setSelection(0, false);
            }
            break;
            case R.id.btAlmada:{
                concelho = getResources().getString(R.string.almada);
                ivDiagrama.setImageDrawable( ContextCompat.getDrawable(myContext, R.drawable.diagrama_almada) );
                sp_concelhos.setSelection(1, false);
            }
            break;
            case R.id.btAmadora:{
                concelho = getResources().getString(R.string.amadora);
                ivDiagrama.setImageDrawable( ContextCompat.getDrawable(myContext, R.drawable.diagrama_amadora) );
                sp_concelhos.setSelection(2, false);
            }
            break;
            case R.id.btBarreiro:{
                concelho = getResources().getString(R.string.barreiro);
                ivDiagrama.setImageDrawable( ContextCompat.getDrawable(myContext, R.drawable.diagrama_barreiro) );
                sp_concelhos.setSelection(3, false);
            }
            break;
            case R.id.btCascais:{
                concelho = getResources().getString(R.string.cascais);
                ivDiagrama.setImageDrawable( ContextCompat.getDrawable(myContext, R.drawable.diagrama_cascais) );
                sp_concelhos.setSelection(4, false);
            }
            break;
            case R.id.btLisboa:{
                concelho = getResources().getString(R.string.lisboa);
                ivDiagrama.setImageDrawable( ContextCompat.getDrawable(myContext, R.drawable.diagrama_lisboa) );
                sp_concelhos.setSelection(5, false);
            }
            break;
            // Odivelas sits at spinner index 10 even though its case comes before Loures (6). The
            // index, not the order of the cases, must follow getConcelhos.
            case R.id.btOdivelas:{
                concelho = getResources().getString(R.string.odivelas);
                ivDiagrama.setImageDrawable( ContextCompat.getDrawable(myContext, R.drawable.diagrama_odivelas) );
                sp_concelhos.setSelection(10, false);
            }
            break;
            case R.id.btLoures:{
                concelho = getResources().getString(R.string.loures);
                ivDiagrama.setImageDrawable( ContextCompat.getDrawable(myContext, R.drawable.diagrama_loures) );
                sp_concelhos.setSelection(6, false);
            }
            break;
            case R.id.btMafra:{
                concelho = getResources().getString(R.string.mafra);
                ivDiagrama.setImageDrawable( ContextCompat.getDrawable(myContext, R.drawable.diagrama_mafra) );
                sp_concelhos.setSelection(7, false);
            }
            break;
            case R.id.btMoita:{
                concelho = getResources().getString(R.string.moita);
                ivDiagrama.setImageDrawable( ContextCompat.getDrawable(myContext, R.drawable.diagrama_moita) );
                sp_concelhos.setSelection(8, false);
            }
            break;
            // Either of two map buttons selects Montijo at index 9.
            case R.id.btMontijo:
            case R.id.btMontijo2:{
                concelho = getResources().getString(R.string.montijo);
                ivDiagrama.setImageDrawable( ContextCompat.getDrawable(myContext, R.drawable.diagrama_montijo) );
                sp_concelhos.setSelection(9, false);
            }
            break;
            case R.id.btOeiras:{
                concelho = getResources().getString(R.string.oeiras);
                ivDiagrama.setImageDrawable( ContextCompat.getDrawable(myContext, R.drawable.diagrama_oeiras) );
                sp_concelhos.setSelection(11, false);
            }
            break;
            case R.id.btPalmela:{
                concelho = getResources().getString(R.string.palmela);
                ivDiagrama.setImageDrawable( ContextCompat.getDrawable(myContext, R.drawable.diagrama_palmela) );
                sp_concelhos.setSelection(12, false);
            }
            break;
            case R.id.btSeixal:{
                concelho = getResources().getString(R.string.seixal);
                ivDiagrama.setImageDrawable( ContextCompat.getDrawable(myContext, R.drawable.diagrama_seixal) );
                sp_concelhos.setSelection(13, false);
            }
            break;
            case R.id.btSesimbra:{
                concelho = getResources().getString(R.string.sesimbra);
                ivDiagrama.setImageDrawable( ContextCompat.getDrawable(myContext, R.drawable.diagrama_sesimbra) );
                sp_concelhos.setSelection(14, false);
            }
            break;
            case R.id.btSetubal:{
                concelho = getResources().getString(R.string.setubal);
                ivDiagrama.setImageDrawable( ContextCompat.getDrawable(myContext, R.drawable.diagrama_setubal) );
                sp_concelhos.setSelection(15, false);
            }
            break;
            case R.id.btSintra:{
                concelho = getResources().getString(R.string.sintra);
                ivDiagrama.setImageDrawable( ContextCompat.getDrawable(myContext, R.drawable.diagrama_sintra) );
                sp_concelhos.setSelection(16, false);
            }
            break;
            case R.id.btVFXira:{
                concelho = getResources().getString(R.string.vfxira);
                ivDiagrama.setImageDrawable( ContextCompat.getDrawable(myContext, R.drawable.diagrama_vfxira) );
                sp_concelhos.setSelection(17, false);
            }
            break;
        }

        // An id that matches no case leaves concelho at whatever it held before, so that value is
        // shown and requested again.
        tvConcelho.setText( concelho);
        getTarifariosByConc( concelho );
    }

    /**
     * Shows the progress bar, marks a request as in flight and hands the Volley request built for
     * this name to the shared queue.
     */
    private void getTarifariosByConc(String concelho) {

        // findViewById returns null when the layout has no R.id.pbar. The check lets the request
        // still be sent in that case.
        if(progressBar != null)
            progressBar.setVisibility(View.VISIBLE);

        inCalc = true;

        // The name passed is the localised display string from resources, so that text is what
        // Services.getFaresByConc builds the request from.
        StringRequest stringRequest = Services.getFaresByConc(myContext, concelho);

        // The tag "TarifariosConc" is what onDestroy cancels by. An earlier municipality's request
        // still pending is dropped, so its fares do not replace this one's.
        AppSingleton.getInstance(this).cancelPendingRequests("TarifariosConc");
        AppSingleton.getInstance(this).addToRequestQueue(stringRequest, "TarifariosConc");
    }

    /**
     * Takes a fares list, hides the progress bar, clears inCalc and swaps in a new
     * FaresByConcAdapter built from the list, passing null as the third adapter argument. An empty
     * list leaves the RecyclerView showing no rows.
     */
    public void getFaresResultList(List<FaresByConc> fares) {

        if(progressBar != null)
            progressBar.setVisibility(View.GONE);

        inCalc = false;

        ls_arrayAdapter = new FaresByConcAdapter(this, fares, null);

        rvTarifarios.setAdapter(ls_arrayAdapter);
        ls_arrayAdapter.notifyDataSetChanged();
    }

    /**
     * Hides the progress bar and shows msg as a long toast. Unlike getFaresResultList, it leaves
     * inCalc and the current list as they are.
     */
    public void alert(String msg) {

        if(progressBar != null)
            progressBar.setVisibility(View.GONE);

        // setting up the text and length of the Toast message.
        Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);

        toast.show();
    }

    /**
     * Handler for the navigation buttons, dispatched by view id, with each button opening another
     * screen. The launch coordinates go along only when both lat1 and lon1 are non-zero, so a
     * point lying exactly on latitude 0 or longitude 0 is not forwarded.
     */
    public void NavGo(View v) {
        switch (v.getId()){
            case R.id.btNavPercursos:{
                Intent i = new Intent().setClass(myContext, MainActivity.class);
                if (lat1 != 0 && lon1 != 0) {
                    // MainActivity and HorariosActivity are sent the keys lat, lon and morada.
                    // StopsActivity gets lat1, lon1 and morada1, the same keys this screen reads
                    // in onCreate.
                    i.putExtra("lat", lat1);
                    i.putExtra("lon", lon1);
                    i.putExtra("morada", morada1);
                }
                startActivity(i);
            }
            break;
            case R.id.btNavParagens: {
                Intent i = new Intent().setClass(myContext, StopsActivity.class);
                if (lat1 != 0 && lon1 != 0) {
                    i.putExtra("lat1", lat1);
                    i.putExtra("lon1", lon1);
                    i.putExtra("morada1", morada1);
                }
                startActivity(i);
            }
            break;
            case R.id.btNavHorarios:{
                Intent i = new Intent().setClass(myContext, HorariosActivity.class);
                if (lat1 != 0 && lon1 != 0) {
                    i.putExtra("lat", lat1);
                    i.putExtra("lon", lon1);
                    i.putExtra("morada", morada1);
                }
                startActivity(i);
            }
            break;
        }
    }

}
