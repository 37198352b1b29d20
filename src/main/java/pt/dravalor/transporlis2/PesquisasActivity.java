/*
 * Lets the user find a place by typing, speaking, picking on a map, or tapping a recent search or
 * favourite, then passes the chosen point on according to the tipo extra the activity was started
 * with. Typed text is debounced through a Handler into HERE auto-suggestion requests, whose
 * results are filtered to a fixed box and ordered with transit places first. The editor action
 * instead sends a Volley request: street POIs, or stops when tipo is 4. Those results are shown,
 * grouped, when they reach the public getResultList or getStopsResultList. Every pick writes the
 * shared fields lat1, lon1, morada1, objCode and objCat, then either starts Route1Activity (tipo
 * 6), shows the save panel (tipo below 3) or returns them as the activity result.
 */
package pt.dravalor.transporlis2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.material.snackbar.Snackbar;
import com.here.android.mpa.common.ApplicationContext;
import com.here.android.mpa.common.GeoBoundingBox;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.MapEngine;
import com.here.android.mpa.common.OnEngineInitListener;
import com.here.android.mpa.search.AutoSuggest;
import com.here.android.mpa.search.AutoSuggestPlace;
import com.here.android.mpa.search.ErrorCode;
import com.here.android.mpa.search.ResultListener;
import com.here.android.mpa.search.TextAutoSuggestionRequest;

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PesquisasActivity extends AppCompatActivity {
    private static final String TAG = "MainActivity";
    private static final int TRIGGER_AUTO_COMPLETE = 100;
    /**
     * Quiet period in milliseconds after the last keystroke before a suggestion request fires.
     * Every text change removes the pending TRIGGER_AUTO_COMPLETE message and posts a new one, so
     * typing "Avenida" in quick steps sends one request 300 ms after the final letter.
     */
    private static final long AUTO_COMPLETE_DELAY = 300;
    private static final int REQUEST_PERMISSIONS_REQUEST_CODE = 34;
    private FusedLocationProviderClient mFusedLocationClient;

    private String mAddressOutput;
    private AddressResultReceiver mResultReceiver;
    private android.location.Location mLocation;
    private boolean mAddressRequested;

    private static final String ADDRESS_REQUESTED_KEY = "address-request-pending";
    private static final String LOCATION_ADDRESS_KEY = "location-address";
    private static final String KEY_LOCATION = "location";

    /**
     * The activity itself, kept so anonymous listeners and callbacks can pass it where a Context
     * is needed, since this inside them refers to the listener.
     */
    private final Context myContext = this;
    /**
     * Groups of result places keyed by group name (Concelho, or the operator for stops).
     * addGeoPlace looks names up here so each name gets exactly one HeaderInfo.
     */
    private LinkedHashMap<String, HeaderInfo> myPlacesHeader = new LinkedHashMap<String, HeaderInfo>();
    /**
     * The same HeaderInfo groups in first-seen order. mostraLocais builds its rows from this list
     * and its child click indexes back into it by group position, so both collections are replaced
     * together for each new result set.
     */
    private ArrayList<HeaderInfo> placesList = new ArrayList<HeaderInfo>();
    private final int REQ_CODE_SPEECH_INPUT1 = 101;

    private ImageButton spkIni;
    private Button btEscolhe;
    private Handler handler;
    private AppCompatAutoCompleteTextView etPesquisa;
    private ImageView ivTipoPnt;
    private EditText nomePnt;

    private final int SET_ORIGIN_LOCATION = 1237;
    private final int SET_DESTIN_LOCATION = 1238;
    private final int SET_PLACE_LOCATION = 124;
    private final int SET_PLACE_LOCATION_MAP = 125;

    /**
     * Passed through unchanged to the returned result and to Route1Activity.
     */
    int id = 0;
    /**
     * Mode chosen by the caller through the tipo extra; it is 0 when the extra is absent. Values
     * below 3 end a pick with the save panel, 4 switches to stop search, 6 routes to the pick, and
     * the rest return the pick as the activity result. returnResult refuses to report success
     * while it is 0.
     */
    int tipo = 0;
    String objCode = "";
    String objCat = "";
    /**
     * Search centre. Zero means none: checks use mLat1 > 0 to choose a centred request over the
     * fixed box. The value is also the route origin in GoRouteWithDestino.
     */
    double mLat1 = 0;
    double mLon1 = 0;
    /**
     * Point currently chosen by any of the pick paths. returnResult and GoRouteWithDestino need
     * both coordinates non-zero to pass it on.
     */
    double lat1 = 0;
    double lon1 = 0;
    double lat1t = 0;
    double lon1t = 0;
    /**
     * Label of the chosen point. It is shown in etPesquisa and sent as the result's morada1 or as
     * the route's morada2.
     */
    String morada1 = "";
    /**
     * Label that goes with mLat1/mLon1. It is forwarded as the origin name to Route1Activity, and
     * to MapaActivity in tipo 6.
     */
    String morada1gps = "";
    /**
     * Text form of the chosen coordinates; e.g. lat 38.7 and lon -9.1 from the intent give
     * "[38.7,-9.1]". A suggestion pick replaces it with the position's own toString.
     */
    String coords1 = "";
    /**
     * Second and third stored points, only forwarded to MapaActivity: the 01 set in tipo 8 and the
     * 02 set in tipo 7.
     */
    double lat01 = 0;
    double lon01 = 0;
    String morada01 = "";
    double lat02 = 0;
    double lon02 = 0;
    String morada02 = "";
    /**
     * Written by the map engine init callback; while it is false, no suggestion request is sent.
     */
    private boolean hereMapEngineLoaded = false;
    /**
     * When false, the next text change posts no suggestion request and flips this back to true.
     * Pick paths clear it before calling setText, so filling the field with a chosen name does not
     * search again.
     */
    boolean doSearch = true;
    private boolean showHelp = false;

    /**
     * Shared by several methods; each opens a new SqlData, uses it and closes it before returning.
     */
    protected SqlData sql;
    private RecyclerView lstFav;
    RecyclerView lvPesqRecentesFav;
    Button ib_delRecentes;
    /**
     * Created by getPesquisas only when stored searches exist, and null until then.
     */
    PesquisasAdapter pesqAdapter;
    ProgressBar progressBar;
    ImageButton ibClear;
    ConstraintLayout SavePanel;
    /**
     * Only created when tipo is not 4. AutoSuggestionQueryListener writes its results into it.
     */
    private AutoSuggestAdapter autoSuggestAdapter;

    ProgressDialog dialog;

    /**
     * Wires all views and listeners, reads the mode and points from the intent, restores saved
     * location state, then loads favourites (outside the save modes) and recent searches.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pesquisas);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Kept hidden until showSavePanel is called after a pick in a mode below 3.
        SavePanel = findViewById(R.id.cl_SavePanel);
        SavePanel.setVisibility(View.GONE);

        ivTipoPnt = findViewById(R.id.ivTipoPnt);
        nomePnt = findViewById(R.id.edNomePnt);
        etPesquisa = findViewById(R.id.et_pesquisas);
        hereMapEngineLoaded = false;
        // Initialisation completes asynchronously. The callback only sets the flag, so text typed
        // before it succeeds sends no suggestion request.
        com.here.android.mpa.common.MapEngine.getInstance().init(new ApplicationContext(myContext), new OnEngineInitListener() {
            @Override
            public void onEngineInitializationCompleted(OnEngineInitListener.Error error) {
                if (error == com.here.android.mpa.common.OnEngineInitListener.Error.NONE) {
                    // SUCCESS
                    hereMapEngineLoaded = true;
                } else {
                    // FAILURE
                    hereMapEngineLoaded = false;
                }
            }
        });

        progressBar = findViewById(R.id.pbar);
        ibClear = findViewById(R.id.ib_clear);
        ibClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing first runs afterTextChanged while the button is still visible, so
                // nothing re-shows it. Hiding it afterwards leaves it gone until the next edit.
                etPesquisa.setText("");
                ibClear.setVisibility(View.GONE);
            }
        });

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            id = extras.getInt("id", 0);
            // With no default given, a missing tipo reads as 0.
            tipo = extras.getInt("tipo");
            lat1 = extras.getDouble("lat");
            lon1 = extras.getDouble("lon");
            coords1 = "[" + String.valueOf(lat1) + "," + String.valueOf(lon1) + "]";

            morada1 = extras.getString("morada");
            // A passed address pre-fills the field and shows the clear button. The TextWatcher is
            // attached later in this method, so this setText starts no suggestion request.
            if (morada1 != null) {
                etPesquisa.setText(morada1);
                ibClear.setVisibility(View.VISIBLE);
            }
            morada1gps = extras.getString("morada1");
            lat01 = extras.getDouble("lat01", 0);
            lon01 = extras.getDouble("lon01", 0);
            morada01 = extras.getString("morada01", "");
            lat02 = extras.getDouble("lat02", 0);
            lon02 = extras.getDouble("lon02", 0);
            morada02 = extras.getString("morada02", "");
        }
        // The intent's point becomes the search centre only when both coordinates are non-zero;
        // lat 38.7 with lon 0 leaves mLat1 and mLon1 at 0.
        if (lat1 != 0 && lon1 != 0) {
            mLat1 = lat1;
            mLon1 = lon1;
        }
        // Stop search attaches no adapter, TextWatcher or handler; searching happens only through
        // the editor action.
        if (tipo == 4) {
            // pesquisa de paragens
            doSearch = false;
        } else {
            //autocomplete
            autoSuggestAdapter = new AutoSuggestAdapter(this, R.layout.autosuggest_listresults);
            etPesquisa.setThreshold(2);
            etPesquisa.requestFocus();
            etPesquisa.setAdapter(autoSuggestAdapter);
            etPesquisa.setOnItemClickListener(
                    new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // The position maps into the list set in AutoSuggestionQueryListener,
                            // with transit places first.
                            AutoSuggest selectedItem = autoSuggestAdapter.getObject(position);
                            // The highlighted title carries HTML markup. It is reduced to plain
                            // text before being shown, and newlines become spaces below.
                            String selectedPlaceTitle = Html.fromHtml(selectedItem.getHighlightedTitle()).toString();

                            // Only place suggestions that have a position are taken; any other
                            // suggestion leaves the fields and the text untouched.
                            if (selectedItem instanceof AutoSuggestPlace) {
                                AutoSuggestPlace selectedPlace = (AutoSuggestPlace) selectedItem;
                                if (selectedPlace.getPosition() != null) {
                                    // The vicinity becomes objCode, which later goes out as
                                    // morada0.
                                    objCode = selectedPlace.getVicinity();
                                    objCat = selectedPlace.getCategory();
                                    morada1 = selectedPlaceTitle.replaceAll("\n", " ");
                                    coords1 = selectedPlace.getPosition().toString();
                                    lat1 = selectedPlace.getPosition().getLatitude();
                                    lon1 = selectedPlace.getPosition().getLongitude();
                                    etPesquisa.setText(morada1);
                                    hideKeyboard();
                                    // tipo 6 records the pick in recent searches, then starts the
                                    // route and finishes. A tipo below 3 waits on the save panel
                                    // for a name. Any other mode returns at once.
                                    if (tipo == 6) {
                                        savePesquisa(selectedPlace.getTitle(), selectedPlace.getVicinity(), objCat, lat1, lon1);
                                        GoRouteWithDestino();
                                    } else if (tipo < 3) {
                                        showSavePanel();
                                    } else {
                                        returnResult();
                                    }
                                }
                            }
                        }
                    });

            etPesquisa.addTextChangedListener(
                    new TextWatcher() {
                        String textBefore;
                        String textAfter;

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            // Captured before the edit so onTextChanged can compare the old text
                            // with the new.
                            textBefore = etPesquisa.getText().toString();
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            // Cancels the request still pending from the previous keystroke, which
                            // is what makes the debounce.
                            handler.removeMessages(TRIGGER_AUTO_COMPLETE);
                            textAfter = etPesquisa.getText().toString();
                            // Even while suppressed, an edit that keeps the text's start, such as
                            // a backspace, turns searching back on. Tracing "Rua A" to "Rua ": the
                            // lengths are 5 and 4, 5 > 2, and "Rua " contains "Rua", so a request
                            // is posted. The length test keeps substring(0, textAfter.length() -
                            // 1) within textBefore.
                            if (!doSearch && textAfter.length() > 0 && textBefore.length() > 0 && textBefore.length() > (textAfter.length() - 2) && textAfter.contains(textBefore.substring(0, textAfter.length() - 1))) {
                                //se limpo o ltimo caraecter
                                doSearch = true;
                            }
                            if (doSearch) {
                                handler.sendEmptyMessageDelayed(TRIGGER_AUTO_COMPLETE, AUTO_COMPLETE_DELAY);
                            } else {
                                // The suppressed change is consumed, so searching resumes from the
                                // next edit.
                                doSearch = true;
                            }
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            // Any edit, including speech or pick results, reveals the clear
                            // button.
                            if (ibClear.getVisibility() == View.GONE) {
                                ibClear.setVisibility(View.VISIBLE);
                            }
                        }
                    });

            // The handler exists only when tipo is not 4. The editor action below routes tipo 4
            // to pesqStops, so it never reaches the handler in that mode.
            handler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    if (msg.what == TRIGGER_AUTO_COMPLETE) {
                        // Text and doSearch are read again when the message fires, so a field
                        // emptied or a pick made during the delay sends nothing.
                        if (!TextUtils.isEmpty(etPesquisa.getText()) && doSearch) {
                            String searchText = etPesquisa.getText().toString();
                            // At least three characters are needed for a request. "Ru" shows
                            // nothing, even though the adapter threshold is 2.
                            if (searchText.length() > 2) {
                                // The map engine initialises asynchronously. Until it
                                // reports success, typed text sends no suggestion request.
                                if (hereMapEngineLoaded) {
                                    // A known centre biases results around it with no box. The
                                    // listener still drops any result outside the fixed box.
                                    if (mLat1 > 0) {
                                        GeoCoordinate searchCenter = new GeoCoordinate(mLat1, mLon1);
                                        TextAutoSuggestionRequest request = new TextAutoSuggestionRequest(searchText).setSearchCenter(searchCenter);
                                        request.execute(AutoSuggestionQueryListener);
                                    } else {
                                        // These corners are the same as the result filter in
                                        // AutoSuggestionQueryListener. Change both together, or
                                        // suggestions will be requested in one box and dropped by
                                        // the other.
                                        GeoCoordinate topLeft = new GeoCoordinate(39.0761, -9.4998);
                                        GeoCoordinate bottomRight = new GeoCoordinate(38.4073, -8.5441);
                                        GeoBoundingBox searchArea = new GeoBoundingBox(topLeft, bottomRight);
                                        TextAutoSuggestionRequest request = new TextAutoSuggestionRequest(searchText).setMapViewport(searchArea);
                                        request.execute(AutoSuggestionQueryListener);
                                    }
                                }
                            }
                        }
                    }
                    // Returning false lets the Handler fall back to its own handleMessage, which
                    // does nothing here.
                    return false;
                }
            });
        }

        // Attached in every mode, unlike the TextWatcher.
        etPesquisa.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_NEXT ||
                        (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    if (tipo == 4) {
                        pesqStops();
                    } else {
                        // Starts both a fresh suggestion request and the street/POI search in
                        // pesqLocal. This branch is needed because the handler is null in tipo 4.
                        doSearch = true;
                        handler.removeMessages(TRIGGER_AUTO_COMPLETE);
                        handler.sendEmptyMessageDelayed(TRIGGER_AUTO_COMPLETE, AUTO_COMPLETE_DELAY);
                        pesqLocal();
                    }
                    // Consuming the action stops the keyboard from running its default Done or
                    // Next behaviour.
                    return true;
                }
                return false;
            }
        });

        spkIni = findViewById(R.id.ib_spk_inicio);
        spkIni.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                promptSpeechInput(REQ_CODE_SPEECH_INPUT1);
            }
        });
        final ImageButton ibMapa = findViewById(R.id.ib_mapa);
        ibMapa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                intent = new Intent().setClass(myContext, MapaActivity.class);
                // Only the save modes wait for a map pick, which arrives in onActivityResult under
                // SET_PLACE_LOCATION_MAP.
                if (tipo < 3) {
                    intent.putExtra("lat1", lat1);
                    intent.putExtra("lon1", lon1);
                    intent.putExtra("tipo", tipo);
                    startActivityForResult(intent, SET_PLACE_LOCATION_MAP);
                } else {
                    // Other modes open the map without awaiting a result. tipo 6 centres it on the
                    // search centre, while 7 and 8 send the chosen point with the other stored
                    // end. Any remaining tipo sends no extras.
                    if (tipo == 6) {
                        intent.putExtra("lat1", mLat1);
                        intent.putExtra("lon1", mLon1);
                        intent.putExtra("tipo", tipo);
                        intent.putExtra("morada1", morada1gps);
                    } else if (tipo == 7) {
                        intent.putExtra("lat1", lat1);
                        intent.putExtra("lon1", lon1);
                        intent.putExtra("tipo", tipo);
                        intent.putExtra("morada1", morada1);
                        intent.putExtra("lat02", lat02);
                        intent.putExtra("lon02", lon02);
                        intent.putExtra("morada02", morada02);
                    } else if (tipo == 8) {
                        intent.putExtra("lat1", lat1);
                        intent.putExtra("lon1", lon1);
                        intent.putExtra("tipo", tipo);
                        intent.putExtra("morada1", morada1);
                        intent.putExtra("lat01", lat01);
                        intent.putExtra("lon01", lon01);
                        intent.putExtra("morada01", morada01);
                    }
                    startActivity(intent);
                }
            }
        });

        Button btSave = findViewById(R.id.btSave);
        btSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns whatever point is currently held, with nomePnt's text as nomeFav.
                returnResult();
            }
        });

        // A Handler made here runs on the main thread, so address replies can update the field
        // directly.
        mResultReceiver = new AddressResultReceiver(new Handler());

        // Set defaults, then update using values stored in the Bundle.
        mAddressRequested = false;

        // Runs after the default above, so a saved pending-request flag overrides it. A restored
        // location also replaces the intent's search centre.
        updateValuesFromBundle(savedInstanceState);

        lstFav = findViewById(R.id.lvLocPercFav);
        lstFav.setLayoutManager(new LinearLayoutManager(this));
        // Save modes hide the favourites list and label the field. tipo 1 gets the home hint and
        // icon; any other value below 3 gets the work ones.
        if (tipo < 3) {
            TextView tvFav = findViewById(R.id.tvFavoritos);
            tvFav.setVisibility(View.GONE);
            lstFav.setVisibility(View.GONE);
            if (tipo == 1) {
                etPesquisa.setHint(R.string.home);
                ivTipoPnt.setImageResource(R.drawable.home_icon);
            } else {
                etPesquisa.setHint(R.string.work);
                ivTipoPnt.setImageResource(R.drawable.work_icon);
            }
        } else {
            getFavoritos();
        }
        lvPesqRecentesFav = findViewById(R.id.lvPesqRecentesFav);
        lvPesqRecentesFav.setLayoutManager(new LinearLayoutManager(this));
        ib_delRecentes = findViewById(R.id.ib_delRecentes);
        ib_delRecentes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletes every stored search before clearing the list on screen.
                sql = new SqlData(myContext);
                sql.delPesquisas();
                sql.close();
                // The adapter is only created when searches exist, so it may still be null
                // here.
                if (pesqAdapter != null) {
                    pesqAdapter.clear();
                    pesqAdapter.notifyDataSetChanged();
                }
            }
        });
        getPesquisas();
        // A local SqlData, separate from the field, read only for the help preference.
        SqlData sql = new SqlData(myContext);
        showHelp = sql.getPreference("showHelp");
        sql.close();
        if (showHelp) {
            // The help tooltip is anchored on the map button.
            checkHelpStatus(ibMapa, Gravity.BOTTOM, getString(R.string.Help_Pesquisas_BtMapa));
        }

    }

    /**
     * Stores a pick as a recent search. The recent list is rebuilt only when the insert reports
     * success, and the connection is closed on both paths.
     */
    private void savePesquisa(String nome, String morada, String category, double lat, double lon) {
        boolean res;
        sql = new SqlData(myContext);
        res = sql.newSearch(nome, morada, category, lat, lon);
        if (res) {
            sql.close();
            getPesquisas();
        } else {
            sql.close();
        }
    }

    /**
     * Builds the recent-search list from sql.getPesquisas(5). An empty list leaves any earlier
     * adapter in place, and errors are only logged.
     */
    private void getPesquisas() {
        try {
            sql = new SqlData(myContext);
            final List pesquisas = sql.getPesquisas(5);
            if (pesquisas.size() > 0) {
                // The click uses the stored coordinates directly. Only tipo 6 (route) and tipo 7
                // or 8 (return with name) act on it; other modes just keep the coordinates.
                pesqAdapter = new PesquisasAdapter(myContext, pesquisas, new PesquisasAdapter.ItemListener() {
                    @Override
                    public void onItemClick(Pesquisas item) {
                        // The stored coordinates are used as they are, with no new lookup.
                        lat1 = item.Lat;
                        lon1 = item.Lon;
                        if (tipo == 6) {
                            morada1 = item.getNome();
                            GoRouteWithDestino();
                        } else if (tipo == 7 || tipo == 8) {
                            nomePnt.setText(item.getNome());
                            morada1 = item.getMorada();
                            returnResult();
                        }
                    }
                });
                lvPesqRecentesFav.setAdapter(pesqAdapter);
                lvPesqRecentesFav.addItemDecoration(new DividerItemDecoration(myContext, DividerItemDecoration.VERTICAL));
            }
            sql.close();
        } catch (Exception e) {
            Log.d("Error: ", e.getMessage());
        }
    }

    private void showSavePanel() {
        SavePanel.setVisibility(View.VISIBLE);
    }

    /**
     * Sends the typed text and the search centre (0,0 when unknown) to Services.getStreetPois. The
     * progress bar shown here is hidden again by getResultList or alert.
     */
    private void pesqLocal() {
        doSearch = true;
        morada1 = etPesquisa.getText().toString();
        // Empty text sends nothing and shows the address_missing toast.
        if (!morada1.equals("")) {
            hideKeyboard();
            if (progressBar != null)
                progressBar.setVisibility(View.VISIBLE);

            StringRequest jsonObjectRequest = Services.getStreetPois(myContext, morada1, mLat1, mLon1);
            // The tag "PesqLocal" is what onStop cancels. Keep the two in step. An earlier search
            // still pending is dropped, so its places do not replace this one's.
            AppSingleton.getInstance(this).cancelPendingRequests("PesqLocal");
            AppSingleton.getInstance(this).addToRequestQueue(jsonObjectRequest, "PesqLocal");
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.address_missing), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stop-search counterpart of pesqLocal, with requests tagged "Stops".
     */
    private void pesqStops() {
        doSearch = false;
        morada1 = etPesquisa.getText().toString();
        if (!morada1.equals("")) {
            hideKeyboard();
            if (progressBar != null)
                progressBar.setVisibility(View.VISIBLE);
            // An earlier search still pending is dropped, so its stops do not replace these.
            AppSingleton.getInstance(this).cancelPendingRequests("Stops");
            // The centre goes as strings when one is known; otherwise both coordinates go as null.
            if (mLat1 > 0) {
                StringRequest jsonObjectRequest = Services.getStops(myContext, morada1, String.valueOf(mLat1), String.valueOf(mLon1));
                AppSingleton.getInstance(this).addToRequestQueue(jsonObjectRequest, "Stops");
            } else {
                StringRequest jsonObjectRequest = Services.getStops(myContext, morada1, null, null);
                AppSingleton.getInstance(this).addToRequestQueue(jsonObjectRequest, "Stops");
            }
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.address_missing), Toast.LENGTH_LONG).show();
        }
    }


    public void getFavoritos() {
        try {
            sql = new SqlData(myContext);
            sql.getFavoritos(this, 1);             //Tipo 1-Casa 2-Trabalho
            sql.getFavoritos(this, 2);             //Tipo 1-Casa 2-Trabalho
            // Only this list is shown; an empty one leaves the favourites section without an
            // adapter.
            final List favoritos = sql.getFavoritos(this, 0);
            if (favoritos.size() > 0) {
                FavoritosAdapter favsAdapter = new FavoritosAdapter(this, favoritos, new FavoritosAdapter.ItemListener() {
                    @Override
                    public void onItemClick(Favoritos item) {
                        // A favourite's second point (Lat2/Lon2) is the one picked.
                        lat1 = item.Lat2;
                        lon1 = item.Lon2;
                        if (tipo == 6) {
                            // Favourites of Tipo 5 carry both ends, so their route uses the stored
                            // origin instead of the search centre.
                            if (item.Tipo == 5) {
                                GoRouteWithOrigemDestino(item);
                            } else {
                                morada1 = item.getNome();
                                GoRouteWithDestino();
                            }
                        } else if (tipo == 7 || tipo == 8) {
                            // Returns the favourite's name as nomeFav and its getNome1 text as the
                            // address.
                            nomePnt.setText(item.getNome());
                            morada1 = item.getNome1();
                            returnResult();
                        }
                    }
                });
                lstFav.setAdapter(favsAdapter);
                lstFav.addItemDecoration(new DividerItemDecoration(myContext, DividerItemDecoration.VERTICAL));
            }
            sql.close();
        } catch (Exception e) {
            Log.d("Error: ", e.getMessage());
        }
    }

    /**
     * Callback for street/POI results. A non-empty list replaces the groups and redraws them. An
     * empty one only shows the noResults toast, leaving earlier results on screen. The progress
     * bar is hidden in both cases.
     */
    public void getResultList(List<GeoPlaces> geoPlaces) {
        try {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            if (geoPlaces.size() > 0) {
                // Both group collections are replaced before addGeoPlace runs, so old and new
                // results never share a group.
                placesList = new ArrayList<HeaderInfo>();
                myPlacesHeader = new LinkedHashMap<String, HeaderInfo>();
                for (GeoPlaces geoPlace : geoPlaces) {
                    addGeoPlace(geoPlace);
                }
                mostraLocais();
                hideKeyboard();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.noResults), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Log.d("Error: ", e.getMessage());
        }
    }


    /**
     * Turns each stop into a GeoPlaces, so the same grouping and list code serve both kinds of
     * search.
     */
    public void getStopsResultList(List<Paragens> paragens) {
        GeoPlaces geoPlace;
        try {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            if (paragens.size() > 0) {
                placesList = new ArrayList<HeaderInfo>();
                myPlacesHeader = new LinkedHashMap<String, HeaderInfo>();
                for (Paragens paragem : paragens) {
                    geoPlace = new GeoPlaces();
                    // Stops are grouped by operator.
                    geoPlace.Concelho = paragem.Operador;
                    geoPlace.Nome = paragem.Nome_Paragem;
                    geoPlace.Categoria = "Stops";
                    // Stored as "lat,lon" text; e.g. 38.71 and -9.14 give "38.71,-9.14", which the
                    // child click splits back.
                    geoPlace.SLL = String.valueOf(paragem.Lat) + "," + String.valueOf(paragem.Lon);
                    //Freguesia contem o código da paragem
                    geoPlace.Freguesia = paragem.Cod_Paragem;
                    // CodPar is put in Morada, which a pick copies into objCode and then sends as
                    // morada0.
                    geoPlace.Morada = paragem.CodPar;
                    addGeoPlace(geoPlace);
                }
                mostraLocais();
                hideKeyboard();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.noResults), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Log.d("Error: ", e.getMessage());
        }
    }

    /**
     * Shows placesList as groups of places; a tap on a place chooses it as a suggestion does.
     */
    private void mostraLocais() {
        // Group rows take their title from the "Nome" key. Child rows show Nome with Freguesia
        // underneath.
        List<Map<String, String>> grupos = new ArrayList<Map<String, String>>();
        List<List<Map<String, String>>> locais = new ArrayList<List<Map<String, String>>>();
        for (HeaderInfo headerInfo : placesList) {
            grupos.add(Collections.singletonMap("Nome", headerInfo.getName()));
            List<Map<String, String>> filhos = new ArrayList<Map<String, String>>();
            for (GeoPlaces geoPlace : headerInfo.getGeoPlacesList()) {
                Map<String, String> filho = new HashMap<String, String>();
                filho.put("Nome", geoPlace.Nome);
                filho.put("Freguesia", geoPlace.Freguesia);
                filhos.add(filho);
            }
            locais.add(filhos);
        }
        ExpandableListView lvLocais = findViewById(R.id.lvLocais);
        lvLocais.setAdapter(new SimpleExpandableListAdapter(myContext, grupos, android.R.layout.simple_expandable_list_item_1,
                new String[]{"Nome"}, new int[]{android.R.id.text1}, locais, android.R.layout.simple_expandable_list_item_2,
                new String[]{"Nome", "Freguesia"}, new int[]{android.R.id.text1, android.R.id.text2}));
        // All groups are opened at once, so every result is visible without tapping a header.
        for (int i = 0; i < grupos.size(); i++) {
            lvLocais.expandGroup(i);
        }
        lvLocais.setVisibility(View.VISIBLE);
        lvLocais.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Group and child positions map straight into placesList because the rows were
                // built from it in the same order.
                GeoPlaces geoPlace = placesList.get(groupPosition).getGeoPlacesList().get(childPosition);
                // SLL is split at the comma; e.g. "38.71,-9.14" gives 38.71 and -9.14.
                String[] sll = geoPlace.SLL.split(",");
                lat1 = Double.parseDouble(sll[0]);
                lon1 = Double.parseDouble(sll[1]);
                morada1 = geoPlace.Nome;
                objCode = geoPlace.Morada;
                objCat = geoPlace.Categoria;
                // Stops the setText below from starting a suggestion request.
                doSearch = false;
                etPesquisa.setText(morada1);
                // Same dispatch as a suggestion pick, except the recent search stores Morada where
                // a suggestion pick stores the vicinity.
                if (tipo == 6) {
                    savePesquisa(geoPlace.Nome, geoPlace.Morada, objCat, lat1, lon1);
                    GoRouteWithDestino();
                } else if (tipo < 3) {
                    showSavePanel();
                } else {
                    returnResult();
                }
                return true;
            }
        });
    }

    /**
     * Appends a place to the group named by its Concelho and returns that group's index. A group
     * is created at the end of placesList the first time a name is seen. E.g. Lisboa, Sintra,
     * Lisboa gives two groups, the first holding two places.
     */
    private int addGeoPlace(GeoPlaces geoPlace) {
        String headerName = geoPlace.Concelho;
        HeaderInfo headerInfo = myPlacesHeader.get(headerName);
        if (headerInfo == null) {
            headerInfo = new HeaderInfo();
            headerInfo.setName(headerName);
            myPlacesHeader.put(headerName, headerInfo);
            placesList.add(headerInfo);
        }
        ArrayList<GeoPlaces> geoPlacesList = headerInfo.getGeoPlacesList();
        geoPlacesList.add(geoPlace);
        headerInfo.setGeoPlacesList(geoPlacesList);
        return placesList.indexOf(headerInfo);
    }

    /**
     * Cancels both request tags used by pesqLocal and pesqStops once the activity is no longer
     * visible.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (AppSingleton.getInstance(this).getRequestQueue() != null) {
            AppSingleton.getInstance(this).cancelPendingRequests("PesqLocal");
            AppSingleton.getInstance(this).cancelPendingRequests("Stops");
        }
    }

    /**
     * Starts a route for a favourite that carries both ends, passing the favourite's Tipo as tipo,
     * and finishes so Back skips this screen. A null favourite does nothing.
     */
    private void GoRouteWithOrigemDestino(Favoritos sitio) {
        if (sitio != null) {
            Intent intent;
            intent = new Intent().setClass(myContext, Route1Activity.class);
            intent.putExtra("lat1", sitio.Lat1);
            intent.putExtra("lon1", sitio.Lon1);
            intent.putExtra("lat2", sitio.Lat2);
            intent.putExtra("lon2", sitio.Lon2);
            intent.putExtra("morada2", sitio.getNome());
            intent.putExtra("morada1", sitio.getNome1());
            intent.putExtra("tipo", sitio.Tipo);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Starts Route1Activity from the search centre to the chosen point, with the typed text (or
     * morada1 when the field is empty) as nome, then finishes.
     */
    private void GoRouteWithDestino() {
        Intent intent;
        intent = new Intent().setClass(myContext, Route1Activity.class);
        String nome = etPesquisa.getText().toString();
        if (nome.length() < 1) {
            nome = morada1;
        }
        // Extras are attached only when a point and a label exist; otherwise Route1Activity still
        // starts, with no extras.
        if (lat1 != 0 && lon1 != 0 && !morada1.equals("")) {
            intent.putExtra("lat1", mLat1);
            intent.putExtra("lon1", mLon1);
            intent.putExtra("lat2", lat1);
            intent.putExtra("lon2", lon1);
            intent.putExtra("morada2", morada1);
            intent.putExtra("morada0", objCode);
            intent.putExtra("morada1", morada1gps);
            intent.putExtra("id", id);
            // tipo is always sent as 6, whichever path picked the point.
            intent.putExtra("tipo", 6);
            intent.putExtra("nome", nome);
        }
        startActivity(intent);
        finish();
    }

    /**
     * Reports the chosen point to the caller and finishes. Success needs lat1 and lon1 non-zero,
     * morada1 non-empty and tipo non-zero. E.g. tipo 1 at 38.7, -9.1 named "Rua X" returns OK,
     * while tipo 0 returns CANCELED with no extras.
     */
    private void returnResult() {
        String nomeFav = nomePnt.getText().toString();
        String nome = etPesquisa.getText().toString();
        if (nome.length() < 1) {
            nome = morada1;
        }
        Intent intent;
        intent = new Intent();
        if (lat1 != 0 && lon1 != 0 && !morada1.equals("") && tipo != 0) {
            intent.putExtra("lat1", lat1);
            intent.putExtra("lon1", lon1);
            intent.putExtra("morada1", morada1);
            intent.putExtra("morada0", objCode);
            intent.putExtra("id", id);
            intent.putExtra("tipo", tipo);
            intent.putExtra("nome", nome);
            intent.putExtra("nomeFav", nomeFav);
            // When embedded in a parent activity, the result is set on the parent so that it
            // reaches the caller.
            if (getParent() == null) {
                setResult(Activity.RESULT_OK, intent);
            } else {
                getParent().setResult(Activity.RESULT_OK, intent);
            }
        } else {
            if (getParent() == null) {
                setResult(Activity.RESULT_CANCELED, intent);
            } else {
                getParent().setResult(Activity.RESULT_CANCELED, intent);
            }
        }
        finish();
    }

    /**
     * Starts the reverse-geocoding service only when a request is pending and a Geocoder is
     * available. Without a Geocoder, a snackbar explains why.
     */
    private void getAddress() {
        if (!Geocoder.isPresent()) {
            showSnackbar(getString(R.string.no_geocoder_available));
            return;
        }
        if (mAddressRequested) {
            startIntentService();
        }
    }

    /**
     * The setText here runs the TextWatcher like any other edit.
     */
    private void displayAddressOutput() {
        morada1 = mAddressOutput;
        etPesquisa.setText(morada1);
    }

    /**
     * Receives the service's reply on the main-thread Handler it was built with.
     */
    private class AddressResultReceiver extends ResultReceiver {
        AddressResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {

            // Display the address string
            // or an error message sent from the intent service.
            mAddressOutput = resultData.getString(Constants.RESULT_DATA_KEY);
            // A multi-line address is flattened; e.g. "Rua A\nLisboa" becomes "Rua A, Lisboa".
            if (mAddressOutput != null) {
                mAddressOutput = mAddressOutput.replaceAll("\n", ", ");
                displayAddressOutput();
            }

            // Reset.
            mAddressRequested = false;
        }
    }


    /**
     * Does nothing if the content view cannot be found.
     */
    private void showSnackbar(final String text) {
        View container = findViewById(android.R.id.content);
        if (container != null) {
            Snackbar.make(container, text, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Shows a {@link Snackbar} using {@code text}.
     *
     * @param mainTextStringId The id for the string resource for the Snackbar text.
     * @param actionStringId   The text of the action item.
     * @param listener         The listener associated with the Snackbar action.
     */
    private void showSnackbar(final int mainTextStringId, final int actionStringId, View.OnClickListener listener) {
        Snackbar.make(findViewById(android.R.id.content), getString(mainTextStringId), Snackbar.LENGTH_INDEFINITE).setAction(getString(actionStringId), listener).show();
    }

    /**
     * Hides the soft keyboard for the focused view, then drops and restores the field's
     * focusability. setFocusable(false) clears its focus, and setFocusableInTouchMode(true) makes
     * it focusable again, so a later touch can reopen it.
     */
    private void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        etPesquisa.setFocusable(false);
        etPesquisa.setFocusableInTouchMode(true);
    }

    /**
     * Creates an intent, adds location data to it as an extra, and starts the intent service for
     * fetching an address.
     */
    private void startIntentService() {
        // Create an intent for passing to the intent service responsible for fetching the address.
        Intent intent = new Intent(this, FetchAddressIntentService.class);

        // Pass the result receiver as an extra to the service.
        intent.putExtra(Constants.RECEIVER, mResultReceiver);

        // Pass the location data as an extra to the service.
        intent.putExtra(Constants.LOCATION_DATA_EXTRA, mLocation);

        // Start the service. If the service isn't already running, it is instantiated and started
        // (creating a process for it if needed); if it is running then it remains running. The
        // service kills itself automatically once all intents are processed.
        startService(intent);
    }

    /**
     * Showing google speech input dialog
     */
    private void promptSpeechInput(int code) {
        // Asks the system recogniser for free-form speech in the device language. The result comes
        // back to onActivityResult under the given code.
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.speech_prompt1));
        // The offline preference is only set on API 23 and later.
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            intent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
        }
        try {
            startActivityForResult(intent, code);
        } catch (ActivityNotFoundException a) {
            Toast.makeText(getApplicationContext(), getString(R.string.speech_not_supported),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Updates fields based on data stored in the bundle.
     *
     * @param savedInstanceState The activity state saved in the Bundle.
     */
    private void updateValuesFromBundle(Bundle savedInstanceState) {
        // A fresh start skips restoration entirely, including updateUI.
        if (savedInstanceState != null) {
            // Check savedInstanceState to see if the address was previously requested.
            if (savedInstanceState.keySet().contains(ADDRESS_REQUESTED_KEY)) {
                mAddressRequested = savedInstanceState.getBoolean(ADDRESS_REQUESTED_KEY);
            }

            // Restore the last known location, if one was stored in the Bundle.
            if (savedInstanceState.keySet().contains(KEY_LOCATION)) {
                mLocation = savedInstanceState.getParcelable(KEY_LOCATION);
            }
            updateUI();
        }
    }

    /**
     * Updates the current coordinates and requests the address if pending.
     */
    private void updateUI() {
        // A restored location takes precedence over the intent's search centre.
        if (mLocation != null) {
            mLat1 = mLocation.getLatitude();
            mLon1 = mLocation.getLongitude();
        }

        if (mAddressRequested) {
            getAddress();
        }
    }


    /**
     * Stores activity data in the Bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Keys must match those read in updateValuesFromBundle. A null location is stored as null
        // and is restored as null.
        savedInstanceState.putBoolean(ADDRESS_REQUESTED_KEY, mAddressRequested);
        savedInstanceState.putParcelable(KEY_LOCATION, mLocation);
        super.onSaveInstanceState(savedInstanceState);
    }


    /**
     * Receiving speech input and the place chosen on the map
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bundle extras;
        switch (requestCode) {
            // The recogniser's first, most likely match replaces the field text. That edit starts
            // a suggestion search through the TextWatcher when doSearch is true.
            case REQ_CODE_SPEECH_INPUT1: {
                if (resultCode == RESULT_OK && null != data) {
                    ArrayList<String> result = data
                            .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    etPesquisa.setText(result.get(0));
                }
                break;
            }
            // The map pick overwrites point, label and tipo from the returned extras, each
            // defaulting to 0 or empty, then shows the save panel.
            case SET_PLACE_LOCATION_MAP: {
                if (resultCode == RESULT_OK && data != null) {
                    extras = data.getExtras();
                    if (extras != null) {
                        lat1 = extras.getDouble("lat1", 0);
                        lon1 = extras.getDouble("lon1", 0);
                        morada1 = extras.getString("morada1", "");
                        tipo = extras.getInt("tipo", 0);
                        // Keeps the setText below from starting a suggestion search.
                        doSearch = false;
                        etPesquisa.setText(morada1);
                        showSavePanel();
                    }

                }
            }
            break;
        }

    }

    /**
     * sql.showHelp decides, per view and screen name, whether to show the tooltip. The tooltip is
     * modal and closes only on a touch inside it.
     */
    private void checkHelpStatus(View view, int posicao, String helptext) {
        SqlData sql = new SqlData(myContext);
        if (sql.showHelp(view, "Pesquisas")) {
            SimpleTooltip tooltip = new SimpleTooltip.Builder(this)
                    .anchorView(view)
                    .text(helptext)
                    .gravity(posicao)
                    .animated(true)
                    .maxWidth(R.dimen.simpletooltip_max_width)
                    .transparentOverlay(false)
                    .dismissOnOutsideTouch(false)
                    .dismissOnInsideTouch(true)
                    .modal(true)
                    .build();
            tooltip.show();
        }
        sql.close();
    }

    /**
     * Public error path: hides the progress bar and shows the message as a long toast.
     */
    public void alert(String message) {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Receives HERE suggestion results. Kept suggestions go to the adapter as two index-aligned
     * lists. One holds the raw AutoSuggest objects read back on item click; the other holds
     * AutoSuggestPlaces copies with title, vicinity, category, coordinates and distance.
     */
    private ResultListener<List<AutoSuggest>> AutoSuggestionQueryListener
            = new ResultListener<List<AutoSuggest>>() {
        @Override
        public void onCompleted(List<AutoSuggest> data, ErrorCode errorCode) {
            // On any error the adapter keeps its previous data.
            if (errorCode == ErrorCode.NONE) {
                List<AutoSuggest> autoSuggestList = new ArrayList<AutoSuggest>();
                List<AutoSuggestPlaces> autoSuggestPlacesList = new ArrayList<AutoSuggestPlaces>();
                List<AutoSuggest> autoSuggestListPts = new ArrayList<AutoSuggest>();
                List<AutoSuggestPlaces> autoSuggestPlacesListPts = new ArrayList<AutoSuggestPlaces>();

                GeoCoordinate topLeft = new GeoCoordinate(39.0761, -9.4998);
                GeoCoordinate bottomRight = new GeoCoordinate(38.4073, -8.5441);
                GeoBoundingBox boundingBox = new GeoBoundingBox(topLeft, bottomRight);
                for (AutoSuggest autoSuggest : data) {
                    // Only PLACE suggestions are considered; other types never reach the list.
                    if (autoSuggest.getType().equals(AutoSuggest.Type.PLACE)) {
                        boolean inArea = false;
                        // Built alongside the AutoSuggest, so each copy can be added at the same
                        // index.
                        AutoSuggestPlaces autoSuggestPlace = new AutoSuggestPlaces();
                        autoSuggestPlace.PoiTitle = autoSuggest.getTitle();
                        String html = autoSuggest.getHighlightedTitle();
                        Html.fromHtml(html).toString();
                        if (autoSuggest instanceof AutoSuggestPlace) {
                            AutoSuggestPlace findPlace = (AutoSuggestPlace) autoSuggest;
                            if (findPlace.getVicinity() != null) {
                                autoSuggestPlace.PoiVicinity = Html.fromHtml(findPlace.getVicinity()).toString();
                            }
                            if (findPlace.getCategory() != null) {
                                autoSuggestPlace.PoiCategory = findPlace.getCategory();
                            }
                            // With no position, inArea stays false and the suggestion is dropped.
                            // With one, the box test passes e.g. 38.72, -9.14 and rejects 41.15,
                            // -8.61, whose latitude is above 39.0761.
                            if (findPlace.getPosition() != null) {
                                findPlace.getPosition().toString();
                                // only places inside the search area are kept
                                if ((findPlace.getPosition().getLatitude() <= boundingBox.getTopLeft().getLatitude())
                                        && (findPlace.getPosition().getLatitude() >= boundingBox.getBottomRight().getLatitude())
                                        && (findPlace.getPosition().getLongitude() >= boundingBox.getTopLeft().getLongitude())
                                        && (findPlace.getPosition().getLongitude() <= boundingBox.getBottomRight().getLongitude())) {
                                    inArea = true;
                                    autoSuggestPlace.PoiLat1 = findPlace.getPosition().getLatitude();
                                    autoSuggestPlace.PoiLon1 = findPlace.getPosition().getLongitude();
                                    // With no search centre, the distance is recorded as 0.
                                    if (mLat1 > 0) {
                                        autoSuggestPlace.PoiDistance = findPlace.getPosition().distanceTo(new GeoCoordinate(mLat1, mLon1));
                                    } else {
                                        autoSuggestPlace.PoiDistance = 0;
                                    }
                                }
                            }
                            if (findPlace.getBoundingBox() != null) {
                                String boundingBox1 = findPlace.getBoundingBox().toString();
                            }
                        }
                        if (inArea) {
                            // public transport places are listed first
                            if (autoSuggestPlace.PoiCategory.equals("paragens") || (autoSuggestPlace.PoiCategory.equals("railway-station")) || (autoSuggestPlace.PoiCategory.equals("public-transport"))) {
                                // The AutoSuggest and its copy go into the matching pair of lists,
                                // keeping their indexes aligned.
                                autoSuggestPlacesListPts.add(autoSuggestPlace);
                                autoSuggestListPts.add(autoSuggest);
                            } else {
                                autoSuggestPlacesList.add(autoSuggestPlace);
                                autoSuggestList.add(autoSuggest);
                            }
                        }
                    }
                }
                // The rest is appended after the transit lists, so transit places come first and
                // each group keeps the order received. Appending in the same order to both lists
                // keeps them aligned.
                autoSuggestPlacesListPts.addAll(autoSuggestPlacesList);
                autoSuggestListPts.addAll(autoSuggestList);
                // Replaces the adapter data that the item click later reads through
                // getObject(position).
                autoSuggestAdapter.setData(autoSuggestListPts, autoSuggestPlacesListPts);
                autoSuggestAdapter.notifyDataSetChanged();
            }
        }
    };
}
