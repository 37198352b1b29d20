/*
 * Shows public-transport stops on a Google map around a start point, lists them below the map and
 * lets the user filter them by tab, search them by name or jump to their schedules. The start
 * point lat1/lon1 comes from the launching intent, from fused location updates or from the map
 * centre after a pan. marcaPnt draws it with a radius circle and getParagensNear queues a tagged
 * Volley request. The public methods getParsResultList, getParsDistResultList,
 * getFavParsResultList, getStopsResultList and the two GeoJson result methods take the returned
 * data. They fill the RecyclerView and markers, or widen the radius or time window and search
 * again. Shared fields raio, nmin, modo, inCalc and pars_col carry the search state between these
 * steps, and the location clients must be built in onCreate before startLocationUpdates can do
 * anything.
 */
package pt.dravalor.transporlis2;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.location.LocationManagerCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.maps.android.data.geojson.GeoJsonFeature;
import com.google.maps.android.data.geojson.GeoJsonLayer;
import com.google.maps.android.data.geojson.GeoJsonLineStringStyle;
import com.google.maps.android.data.geojson.GeoJsonPointStyle;

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Each of the map listener interfaces implemented here is attached to the map in onMapReady, so
 * none of the marker, click or camera callbacks fire before the map exists.
 */
public class StopsActivity extends AppCompatActivity implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener,  GoogleMap.OnMapClickListener, GoogleMap.OnCameraIdleListener, GoogleMap.OnCameraMoveStartedListener {
    private static final String TAG = "StopsActivity";
    private final Context myContext = this;
    protected SqlData sql;
    private GoogleMap mMap;
    /**
     * Position that the Street View button opens at; both set to 0 means no target, and the button
     * then starts Street View without coordinates.
     */
    private double mLat = 0;
    private double mLon = 0;
    /**
     * Last device fix, kept apart from lat1/lon1 so the my-location button can return to it after
     * the user has panned the start point elsewhere.
     */
    private double myLat = 0;
    private double myLon = 0;
    /**
     * Current search centre; a value of 0 in either coordinate means there is no start point, and
     * drawCircle, getParagensNear and the navigation extras all skip their work in that case.
     */
    private double lat1 = 0;
    private double lon1 = 0;
    /**
     * Search radius in metres, grown by raio_step or jumped to the nearest stop distance when a
     * near query comes back empty.
     */
    private double raio = 100;
    private double raio_step = 100;
    /**
     * The extra 1 makes the strict "< maxraio" tests accept 800 itself: with raio at 700, 700 +
     * 100 = 800 < 801 still allows one more step.
     */
    private double maxraio = 800 + 1;
    private int nmin = 30;
    private int nmin_step = 15;
    /**
     * Upper bound of the departures window in minutes; with nmin starting at 30 and steps of 15,
     * the window can reach 45 and 60 before 60 + 15 = 75 fails the "< 61" test.
     */
    private int maxnmin = 60 + 1;
    /**
     * Mode code sent with near and nearest-stop queries; the tab listener sets it from the
     * selected tab (tab 2 gives 1, tab 3 gives 3, tab 4 gives 2, tab 5 gives 4, tab 6 gives 8,
     * tabs 0 and 1 give 0).
     */
    private int modo = 0;
    private String morada1 = "";
    private String nome_paragem = "";
    /**
     * Coordinates of the stop picked from the search suggestions, used by zoomToPars.
     */
    private double pLat = 0;
    private double pLon = 0;
    /**
     * Full result of the last near query as shown on tab 1; the mode tabs filter this list locally
     * instead of querying again, and null means a new query is needed.
     */
    List<Paragens> pars_col = null;
    /**
     * Items currently bound to the list adapter after filtering by the selected tab.
     */
    List<Paragens> rvPars_col = null;
    /**
     * Last favourites result; marcaPnt redraws these markers when pars_col is null.
     */
    List<Paragens> fav_pars_col = null;
    List<Paragens> paragensFavList;
    /**
     * Subset of pars_col for the mode of the selected tab, rebuilt on each tab switch.
     */
    List<Paragens> filtered_pars_col = null;
    /**
     * Stored permission answer from SqlData, true when no answer was stored;
     * requestLocationPermissions only prompts while it is true.
     */
    private boolean locationPermGranted = false;
    /**
     * Limits requestLocationPermissions to a single prompt per activity instance.
     */
    private boolean permRequested = false;
    /**
     * Counts location-settings outcomes; the settings resolution dialog is started only while it
     * is still 0, and the snackbar in onCreate is shown only while it is 0.
     */
    private int nPermAsk = 0;
    private Marker gpsMarker = null;
    StopsAdapter stopsAdapter;
    AutoSuggestStopsAdapter autoSuggestStopAdapter;
    RecyclerView lstStops;
    private AppCompatAutoCompleteTextView etPesquisa;
    ImageButton btSV;
    ImageButton btMyLoc;
    Circle circle;
    ImageButton ibClear;
    ProgressBar progressBar;
    TabLayout tabs;
    /**
     * Chooses how an empty result widens the search: 1 for near queries grows the radius and then
     * the time window, 2 for favourites and searched stops grows only the time window.
     */
    private int increaseRadiusOrTime = 1;
    /**
     * Comma-joined CodPar values of the favourite stops, sent as one favourites query.
     */
    StringBuilder listaPF = new StringBuilder("");
    private Timer timer;
    /**
     * True while a near query is in flight; it blocks marcaPnt and getParagensNear so that
     * location updates cannot start a second query or redraw over the pending one.
     */
    boolean inCalc = false;
    /**
     * Zoom reached by the last camera fit in drawCircle, reused when a list item is tapped so the
     * camera centres on that stop without changing scale.
     */
    float mapZoom = 15;
    /**
     * Zoom at the previous camera idle; onCameraIdle compares against it to tell a pan from a
     * zoom.
     */
    float prvMapZoom = 15;
    /**
     * Set when a list item is tapped so location updates stop redrawing and refitting the camera
     * away from that stop; getParagensNear clears it.
     */
    boolean clickedStop = false;
    boolean isNearMode = true;
    boolean doSearch = true;
    private static final int TRIGGER_AUTO_COMPLETE = 100;
    private static final long AUTO_COMPLETE_DELAY = 300;
    /**
     * True when the latest camera move was started by a user gesture, as reported to
     * onCameraMoveStarted.
     */
    private boolean mapMoved = false;
    /**
     * Set by the my-location button so the camera idle after its animation re-centres the search
     * even though no gesture moved the map.
     */
    private boolean goMyLoc = false;

    /**
     * Request code for location permission request.
     *
     * @see #onRequestPermissionsResult(int, String[], int[])
     */
    private static final int REQUEST_PERMISSIONS_REQUEST_CODE = 34;

    /**
     * Provides access to the Fused Location Provider API.
     */
    private FusedLocationProviderClient mFusedLocationClient;

    /**
     * Provides access to the Location Settings API.
     */
    private SettingsClient mSettingsClient;

    /**
     * Stores parameters for requests to the FusedLocationProviderApi.
     */
    private LocationRequest mLocationRequest;

    /**
     * Stores the types of location services the client is interested in using. Used for checking
     * settings to determine if the device has optimal location settings.
     */
    private LocationSettingsRequest mLocationSettingsRequest;

    /**
     * Callback for Location events.
     */
    private LocationCallback mLocationCallback;

    /**
     * Represents a geographical location.
     */
    private Location mCurrentLocation;

    /**
     * Tracks whether location updates have been requested.
     */
    private Boolean mRequestingLocationUpdates;

    /**
     * Time of the last location update.
     */
    private String mLastUpdateTime;
    private Location mLastLocation;

    /**
     * The fastest rate for active location updates. Updates will never be more frequent
     * than this value.
     */
    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 5000;

    /**
     * Constant used in the location settings dialog.
     */
    private static final int REQUEST_CHECK_SETTINGS = 0x1;

    /**
     * The desired interval for location updates.
     */
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10 * 1000;

    /**
     * The smallest displacement in meters the user must move between location updates.
     */
    private static final float SMALLEST_DISPLACEMENT = 10.0f;

    /**
     * Keys for storing activity state in the Bundle.
     */
    private final static String KEY_REQUESTING_LOCATION_UPDATES = "requesting-location-updates";
    private final static String KEY_LOCATION = "location";
    private final static String KEY_LAST_UPDATED_TIME_STRING = "last-updated-time-string";

    /**
     * Cached cycle-path GeoJSON; once it holds features, addLayerCiclovias redraws from it without
     * a new request.
     */
    private JSONObject ciclovias;
    /**
     * Cached bike-station GeoJSON, reused the same way by addLayerEstGira.
     */
    private JSONObject est_gira;

    /**
     * Layer built from the latest GeoJSON result; addColorsToMarkers styles the features of
     * whichever layer was built last.
     */
    private GeoJsonLayer mLayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stops);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Button btNavParagens = findViewById(R.id.btNavParagens);
        btNavParagens.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.stops_1, 0, 0);
        btNavParagens.setTextColor(getResources().getColor(R.color.pear));

        etPesquisa = findViewById(R.id.et_pesquisas);

        lstStops = findViewById(R.id.rvStops);
        lstStops.setLayoutManager(new LinearLayoutManager(this));
        lstStops.addItemDecoration(new DividerItemDecoration(myContext, DividerItemDecoration.VERTICAL));

        ibClear = findViewById(R.id.ib_clear);

        ibClear.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                etPesquisa.setText("");
                ibClear.setVisibility(View.GONE);
            }
        });

        btMyLoc = findViewById(R.id.ibMyLocation);

        btMyLoc.setVisibility(View.GONE);

        // Intent extras lat1, lon1 and morada1 give an initial start point; without them lat1
        // stays 0 and setUpMap shows a default view instead of searching.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            lat1 = extras.getDouble("lat1", 0);
            lon1 = extras.getDouble("lon1", 0);
            morada1 = extras.getString("morada1", "");
        }

        progressBar = findViewById(R.id.pbar);

        // Reads the permission answer stored earlier in SqlData rather than the system grant
        // state.
        locationPermGranted = getPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        mRequestingLocationUpdates = false;

        mLastUpdateTime = "";

        // Update values using data stored in the Bundle.
        updateValuesFromBundle(savedInstanceState);

        // On a fresh instance nPermAsk is still 0 here, so this branch runs whenever device
        // location is off; the snackbar action builds the clients and starts updates, after which
        // the settings check can offer to turn location on.
        if ((!isLocationEnabled(myContext)) && (nPermAsk == 0)) {
            showSnackbar(R.string.permission_rationale, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mFusedLocationClient = LocationServices.getFusedLocationProviderClient(myContext);
                    mSettingsClient = LocationServices.getSettingsClient(myContext);
                    // Kick off the process of building the LocationCallback, LocationRequest, and
                    // LocationSettingsRequest objects.
                    createLocationCallback();
                    createLocationRequest();
                    buildLocationSettingsRequest();
                    permRequested = false;
                    locationPermGranted = true;
                    startLocationUpdates();
                }
            });
        }
        else if (locationPermGranted || checkPermissions()) {
            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
            mSettingsClient = LocationServices.getSettingsClient(this);
            createLocationCallback();
            createLocationRequest();
            buildLocationSettingsRequest();
        }

        // Tab 1 is selected before the listener is added, so this initial selection does not
        // trigger a query before the map is ready.
        tabs = findViewById(R.id.tabs);

        if (tabs.getSelectedTabPosition() != 1) {
            tabs.getTabAt(1).select();
        }

        // Tab 0 asks the server for favourites; the other tabs reuse pars_col when it holds
        // results and filter it by mode, otherwise they reset nmin to 30 and raio to 100 and start
        // a fresh near query.
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                switch (tab.getPosition()) {
                    // Favourites tab: the map is cleared first because getFavParsResultList only
                    // adds markers.
                    case 0:
                        modo = 0;
                        mMap.clear();
                        getParagensFav();
                        break;
                    // All-modes tab: a cached result is redrawn as is; moveCamera 0 keeps the
                    // current view.
                    case 1:
                        modo = 0;
                        if (pars_col != null && pars_col.size() > 0) {
                            drawCircle(0);
                            getParsResultList(pars_col);
                        } else {
                            pars_col = null;
                            nmin = 30;
                            raio = 100;
                            marcaPnt(1, true);
                        }
                        break;
                    // Each mode tab keeps only the items whose getModoInt matches; for example,
                    // with pars_col holding items of modes 1, 1 and 3, tab 2 lists the two mode-1
                    // items and tab 3 the single mode-3 item.
                    case 2:
                        modo = 1;
                        if (pars_col != null && pars_col.size() > 0) {
                            drawCircle(0);
                            filtered_pars_col = new ArrayList<>();
                            for (Paragens p : pars_col) {
                                if (p.getModoInt() == 1)
                                    filtered_pars_col.add(p);
                            }
                            if (filtered_pars_col.size() > 0)
                                getParsResultList(filtered_pars_col);
                            else {
                                // No item of this mode is in the cached result, so the list is
                                // emptied rather than left showing another tab's stops.
                                if (stopsAdapter != null && stopsAdapter.getItemCount() > 0) {
                                    stopsAdapter.clear();
                                    stopsAdapter.notifyDataSetChanged();
                                }
                            }
                        } else {
                            pars_col = null;
                            nmin = 30;
                            raio = 100;
                            marcaPnt(1, true);
                        }
                        break;
                    case 3:
                        modo = 3;
                        if (pars_col != null && pars_col.size() > 0) {
                            drawCircle(0);
                            filtered_pars_col = new ArrayList<>();
                            for (Paragens p : pars_col) {
                                if (p.getModoInt() == 3)
                                    filtered_pars_col.add(p);
                            }

                            if (filtered_pars_col.size() > 0)
                                getParsResultList(filtered_pars_col);
                            else {
                                if (stopsAdapter != null && stopsAdapter.getItemCount() > 0) {
                                    stopsAdapter.clear();
                                    stopsAdapter.notifyDataSetChanged();
                                }
                            }
                        } else {
                            pars_col = null;
                            nmin = 30;
                            raio = 100;
                            marcaPnt(1, true);
                        }
                        break;
                    case 4:
                        modo = 2;
                        if (pars_col != null && pars_col.size() > 0) {
                            drawCircle(0);
                            filtered_pars_col = new ArrayList<>();
                            for (Paragens p : pars_col) {
                                if (p.getModoInt() == 2)
                                    filtered_pars_col.add(p);
                            }

                            if (filtered_pars_col.size() > 0)
                                getParsResultList(filtered_pars_col);
                            else {
                                if (stopsAdapter != null && stopsAdapter.getItemCount() > 0) {
                                    stopsAdapter.clear();
                                    stopsAdapter.notifyDataSetChanged();
                                }
                            }
                        } else {
                            pars_col = null;
                            nmin = 30;
                            raio = 100;
                            marcaPnt(1, true);
                        }
                        break;
                    case 5:
                        modo = 4;
                        if (pars_col != null && pars_col.size() > 0) {
                            drawCircle(0);
                            filtered_pars_col = new ArrayList<>();
                            for (Paragens p : pars_col) {
                                if (p.getModoInt() == 4)
                                    filtered_pars_col.add(p);
                            }

                            if (filtered_pars_col.size() > 0)
                                getParsResultList(filtered_pars_col);
                            else {
                                if (stopsAdapter != null && stopsAdapter.getItemCount() > 0) {
                                    stopsAdapter.clear();
                                    stopsAdapter.notifyDataSetChanged();
                                }
                            }
                        } else {
                            pars_col = null;
                            nmin = 30;
                            raio = 100;
                            marcaPnt(1, true);
                        }
                        break;
                    // Tab 6 also loads the cycle-path layer, which in turn loads the bike
                    // stations.
                    case 6:
                        modo = 8;
                        if (pars_col != null && pars_col.size() > 0) {
                            drawCircle(0);
                            filtered_pars_col = new ArrayList<>();
                            for (Paragens p : pars_col) {
                                if (p.getModoInt() == 8)
                                    filtered_pars_col.add(p);
                            }

                            if (filtered_pars_col.size() > 0)
                                getParsResultList(filtered_pars_col);
                            else {
                                if (stopsAdapter != null && stopsAdapter.getItemCount() > 0) {
                                    stopsAdapter.clear();
                                    stopsAdapter.notifyDataSetChanged();
                                }
                            }
                        } else {
                            pars_col = null;
                            nmin = 30;
                            raio = 100;
                            marcaPnt(1, true);
                        }
                        // Called after marcaPnt, because drawCircle clears the map and would
                        // remove a layer added before it.
                        addLayerCiclovias();
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {/* empty */}

            @Override
            public void onTabReselected(TabLayout.Tab tab) {/* empty */}
        });

        // Suggestions are filled asynchronously by getStopsResultList, not by filtering inside the
        // adapter.
        autoSuggestStopAdapter = new AutoSuggestStopsAdapter(this, R.layout.autosuggest_listresults);

        //Set the threshold to 2, this is so the autocomplete will trigger
        //with two characters
        etPesquisa.setThreshold(2);
        //Assign the adapter to autocomplete textview
        etPesquisa.setAdapter(autoSuggestStopAdapter);
        // A picked suggestion stops location updates so the next fix cannot move the start point
        // away from the stop being shown.
        etPesquisa.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //Get the object
                Paragens c = autoSuggestStopAdapter.getItem(position);
                // Guards against a null item from the adapter at that position.
                if (c != null) {
                    stopLocationUpdates();
                    //Set the value to textview
                    if (c.Id == -1 && c.CodOp != null && c.CodOp.equals("-83")) {
                        // The placeholder built by getStopsResultList for an empty answer is
                        // recognised by Id -1 and CodOp "-83" and only clears the field.
                        etPesquisa.setText("");
                        ibClear.setVisibility(View.GONE);
                        hideKeyboard();
                    } else {
                        // The field shows the same text the list and markers use for this stop,
                        // and the clear button reappears for it.
                        nome_paragem = c.getNomeCodigoParagem();
                        etPesquisa.setText(nome_paragem);
                        ibClear.setVisibility(View.VISIBLE);
                        hideKeyboard();

                        pLat = c.Lat;
                        pLon = c.Lon;
                        zoomToPars(c);

                        // Departures for the chosen stop are requested only when it carries a
                        // CodPar.
                        if (c.CodPar != null) {
                            getParagensPesq(c.CodPar);
                        }
                    }
                }
            }
        });
        // Debounces typing: every change cancels the pending timer and any in-flight "Stops"
        // request, and a new timer fires pesqStops 600 ms after the last edit.
        etPesquisa.addTextChangedListener(new TextWatcher() {
            String txt0, txt1;

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                txt0 = etPesquisa.getText().toString();
            }

            // Runs before afterTextChanged, so a timer from the previous keystroke is cancelled
            // before the next one is scheduled.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (timer != null) {
                    timer.cancel();
                    AppSingleton.getInstance(myContext).cancelPendingRequests("Stops");
                }
            }

            public void afterTextChanged(final Editable s) {
                if (ibClear.getVisibility() == View.GONE)
                    ibClear.setVisibility(View.VISIBLE);

                // Runs on the Timer's own thread, not the UI thread, and reads the field again so
                // the latest text is searched.
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        txt1 = etPesquisa.getText().toString();
                        pesqStops(txt1);
                    }
                }, 600);
            }
        });

        //setOnEditorActionListener to flag a search when a suggestion is not selected
        etPesquisa.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView tv, int actionId, KeyEvent event) {
                // Done, Next or an Enter key-down are consumed here, so pressing them does not
                // move focus or close the keyboard by default.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT ||
                        event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                    doSearch = true;
                    return true;
                }
                return false;
            }
        });

        // Map setup runs last in onCreate, as onMapReady reads btMyLoc and the location state set
        // above.
        setUpMapIfNeeded();

        // Local favourites list, refreshed again after changeFav.
        paragensFavList = getParagensFavList();
    }

    @Override
    public void onStart() {
        super.onStart();

        if (!checkPermissions()) {
            requestLocationPermissions();
        }
        else {
            if (isLocationEnabled(myContext)) {
                mRequestingLocationUpdates = true;
                startLocationUpdates();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        setUpMapIfNeeded();
        if (isLocationEnabled(myContext) && mRequestingLocationUpdates && checkPermissions()) {
            startLocationUpdates();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        stopLocationUpdates();
    }

    @Override
    protected void onDestroy() {
        if (timer != null)
            timer.cancel();
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (AppSingleton.getInstance(this).getRequestQueue() != null) {
            AppSingleton.getInstance(this).cancelPendingRequests("ParagensPesq");
            AppSingleton.getInstance(this).cancelPendingRequests("ParagensFav");
            AppSingleton.getInstance(this).cancelPendingRequests("Paragens");
            AppSingleton.getInstance(this).cancelPendingRequests("ParagensDist");
            AppSingleton.getInstance(this).cancelPendingRequests("Stops");
            AppSingleton.getInstance(this).cancelPendingRequests("CicloviasGeoJson");
            AppSingleton.getInstance(this).cancelPendingRequests("BikesGeoJson");
        }
    }

    /**
     * Must run after onCreate sets mRequestingLocationUpdates to false and mLastUpdateTime to "",
     * so saved values overwrite those defaults instead of the reverse.
     */
    private void updateValuesFromBundle(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Update the value of mRequestingLocationUpdates from the Bundle.
            if (savedInstanceState.keySet().contains(KEY_REQUESTING_LOCATION_UPDATES)) {
                mRequestingLocationUpdates = savedInstanceState.getBoolean(KEY_REQUESTING_LOCATION_UPDATES);
            }

            // Update the value of mCurrentLocation from the Bundle.
            if (savedInstanceState.keySet().contains(KEY_LOCATION)) {
                mCurrentLocation = savedInstanceState.getParcelable(KEY_LOCATION);
            }

            // Update the value of mLastUpdateTime from the Bundle and update the UI.
            if (savedInstanceState.keySet().contains(KEY_LAST_UPDATED_TIME_STRING)) {
                mLastUpdateTime = savedInstanceState.getString(KEY_LAST_UPDATED_TIME_STRING);
            }
            updateUI();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putBoolean(KEY_REQUESTING_LOCATION_UPDATES, mRequestingLocationUpdates);
        savedInstanceState.putParcelable(KEY_LOCATION, mCurrentLocation);
        savedInstanceState.putString(KEY_LAST_UPDATED_TIME_STRING, mLastUpdateTime);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * getMapAsync delivers the map to onMapReady; mMap stays null until then, so the check lets
     * onCreate and onResume both call this without asking twice once the map exists.
     */
    private void setUpMapIfNeeded() {
        if (mMap == null) {
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            if (mapFragment != null) {
                mapFragment.getMapAsync(this);
            }
        }
    }

    /**
     * startRequests comes before the buttons and the first search; a start point from the intent
     * triggers an immediate near query, otherwise the camera opens at a fixed default position at
     * zoom 11.
     */
    private void setUpMap() {
        startRequests();
        addMapButtons();

        // A positive latitude is the test for having a start point here.
        if (lat1 > 0) {
            pars_col = null;
            marcaPnt(1, true);
        } else
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(38.694497, -9.216143), 11));
    }

    /**
     * Redraws the start point, the radius circle and the cached stops. The cached stops are
     * pars_col when present, otherwise the favourites. When moveCamera is 1 the camera moves to
     * fit the circle. When searchNear is true a new near query is sent.
     */
    private void marcaPnt(int moveCamera, boolean searchNear) {
        // inCalc is set by getParagensNear and cleared when results arrive in getParsResultList or
        // getFavParsResultList, or when a request fails (alert). While it is set, this method does
        // nothing, so location updates cannot redraw or start another query mid-search.
        if (!inCalc) {
            // The circle is drawn first since drawCircle clears the map; the markers added after
            // it would otherwise be wiped.
            drawCircle(moveCamera);

            if (pars_col != null) {
                showParsOnMap(pars_col);
            } else {
                if (fav_pars_col != null)
                    showParsOnMap(fav_pars_col);
            }

            if (searchNear)
                getParagensNear();
        }
    }

    /**
     * Clears the map and draws the start marker and radius circle; moveCamera 1 fits the camera to
     * the circle and records the resulting zoom in mapZoom.
     */
    private void drawCircle(int moveCamera) {
        // Without a start point nothing is cleared or drawn, so existing markers stay.
        if (lat1 == 0 || lon1 == 0) return;

        // clear also removes any GeoJSON layer and the gpsMarker, which callers add back
        // afterwards.
        mMap.clear();
        // Add the start marker and the search radius; move the camera when asked
        mMap.addMarker(new MarkerOptions().position(new LatLng(lat1, lon1))
                .title("Partida")
                .snippet(morada1)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin))
                .anchor(0.5f, 0.5f)
        );

        // The circle is kept so getZoomLevel can read its centre and radius.
        circle = mMap.addCircle(new CircleOptions()
                .center(new LatLng(lat1, lon1))
                .radius(raio)
                .strokeColor(0x1A625D89)
                .fillColor(0x1A625D89));
        // Any other value, such as 0 from the tab listener, leaves the camera where the user put
        // it.
        if (moveCamera == 1) {
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(circle.getCenter(), getZoomLevel(circle)));
            mapZoom = mMap.getCameraPosition().zoom;
        }
    }

    /**
     * Function to calculate the zoom according to radius
     */
    public int getZoomLevel(Circle circle) {
        // Stays 11 when no circle is given.
        int zoomLevel = 11;
        int currentZoom = (int) mMap.getCameraPosition().zoom;

        if (circle != null) {
            // Fits 1.5 times the radius; for example, raio 100 gives 150, scale 0.3 and 16 -
            // log2(0.3) ≈ 17.74, so zoom 17, while raio 800 gives 1200, scale 2.4 and 16 - 1.26 ≈
            // 14.74, so zoom 14.
            double radius = ((circle.getRadius() + ((circle.getRadius() / 2))));
            double scale = radius / 500;
            zoomLevel = (int) (16 - Math.log(scale) / Math.log(2));
        }

        // When the user is already past zoom 12 but below the computed level, the current zoom is
        // kept; for example, current 14 and computed 17 returns 14, so the map does not zoom in on
        // its own.
        if (currentZoom > 12 && currentZoom < zoomLevel)
            zoomLevel = (int) mMap.getCameraPosition().zoom;

        return zoomLevel;
    }

    private void getParagensNear() {
        // Also refuses a second query while one is pending, since inCalc stays set until a result
        // or alert arrives.
        if (lat1 == 0 || lon1 == 0 || inCalc) return;

        Calendar calendar = Calendar.getInstance();
        // Departure time is sent as 24-hour "HH:mm", for example "14:05"; Locale.UK keeps ASCII
        // digits whatever the device language.
        SimpleDateFormat df = new SimpleDateFormat("HH:mm", Locale.UK);
        String h_min = df.format(calendar.getTime());

        increaseRadiusOrTime = 1;
        if (progressBar != null)
            progressBar.setVisibility(View.VISIBLE);
        inCalc = true;

        // The radius is truncated to whole metres, so 380.0 is sent as "380".
        int r = (int) raio;
        // Clearing pars_col marks the cached result as stale until the new answer is stored by
        // getParsResultList.
        pars_col = null;
        clickedStop = false;

        // Centre, radius, time, window length nmin and mode are all sent as strings; the request
        // is queued under the tag "Paragens", which onStop cancels.
        StringRequest stringRequest = Services.getNearStops(myContext, String.valueOf(lat1), String.valueOf(lon1),
                String.valueOf(r), h_min, String.valueOf(nmin), String.valueOf(modo));

        AppSingleton.getInstance(this).addToRequestQueue(stringRequest, "Paragens");
    }

    private List<Paragens> getParagensFavList() {
        List<Paragens> lista = new ArrayList<>();
        try {
            sql = new SqlData(myContext);
            // Returns the empty list when the database call fails, as the exception is only
            // logged.
            lista = sql.getParFavorito(this, 0);
            sql.close();
        } catch (Exception e) {
            Log.d("Error: ", e.getMessage());
        }
        return lista;
    }

    /**
     * Builds a comma-joined CodPar list from the local favourites and queues one favourites query,
     * or shows the no-results snackbar when there are none.
     */
    private void getParagensFav() {
        try {
            sql = new SqlData(myContext);

            List<Paragens> favParsList = null;
            favParsList = sql.getParFavorito(this, 0);

            if (favParsList.size() > 0) {
                // For favourites with CodPar "A" and "B", listaPF becomes "A,B", with a comma only
                // between entries.
                listaPF = new StringBuilder("");
                for (Paragens item : favParsList) {
                    if (listaPF.length() > 0) {
                        listaPF.append(",").append(item.CodPar);
                    } else {
                        listaPF.append(item.CodPar);
                    }
                }

                Calendar calendar = Calendar.getInstance();
                SimpleDateFormat df = new SimpleDateFormat("HH:mm", Locale.UK);
                String h_min = df.format(calendar.getTime());

                // An empty favourites answer then lengthens the time window rather than the
                // radius.
                increaseRadiusOrTime = 2;

                if (progressBar != null)
                    progressBar.setVisibility(View.VISIBLE);

                // Unlike near queries this one does not set inCalc, so location updates may still
                // redraw while it is pending.
                StringRequest stringRequest = Services.getFavStops(myContext, listaPF.toString(), h_min, String.valueOf(nmin));
                AppSingleton.getInstance(this).addToRequestQueue(stringRequest, "ParagensFav");
            } else
                showSnackbar(R.string.noResults, null);

            sql.close();

        } catch (Exception e) {
            Log.d("Error: ", e.getMessage());
        }
    }

    private void pesqStops(String pesq) {
        // doSearch is lowered here and raised again in getStopsResultList.
        doSearch = false;
        // Empty text sends nothing, so clearing the field leaves the last suggestions in the
        // adapter.
        if (!pesq.equals("")) {
            // With a start point the text search is sent with it; otherwise the coordinates are
            // passed as null.
            if (lat1 > 0) {
                StringRequest stringRequest = Services.getStops(myContext, pesq, String.valueOf(lat1), String.valueOf(lon1));
                AppSingleton.getInstance(this).addToRequestQueue(stringRequest, "Stops");
            } else {
                StringRequest stringRequest = Services.getStops(myContext, pesq, null, null);
                AppSingleton.getInstance(this).addToRequestQueue(stringRequest, "Stops");
            }
        }
    }

    /**
     * Fills the suggestion dropdown from a text-search answer; an empty answer becomes a single
     * placeholder row.
     */
    public void getStopsResultList(List<Paragens> itens) {
        try {
            doSearch = true;
            if (itens.size() > 0) {
                autoSuggestStopAdapter.setData(itens);
                autoSuggestStopAdapter.notifyDataSetChanged();
            } else {
                // The placeholder carries Id -1 and CodOp "-83" so the item click listener can
                // tell it from a real stop, and its name shows the no-results text.
                List<Paragens> noRes = new ArrayList<>();
                Paragens c = new Paragens();
                c.Id = -1;
                c.CodOp = "-83";
                c.Nome_Paragem = getString(R.string.noResults);
                noRes.add(c);
                autoSuggestStopAdapter.setData(noRes);
                autoSuggestStopAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            Log.d("Error: ", e.getMessage());
        }
    }

    private void getParagensPesq(String pesq) {
        try {
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat df = new SimpleDateFormat("HH:mm", Locale.UK);
            String h_min = df.format(calendar.getTime());

            // Lengthening only the time window keeps the search on the chosen stop instead of
            // widening around the start point.
            increaseRadiusOrTime = 2;
            isNearMode = false;

            if (progressBar != null)
                progressBar.setVisibility(View.VISIBLE);

            // Departures for one stop code from the current time over the next nmin minutes.
            StringRequest stringRequest = Services.getPesqStops(myContext, pesq, h_min, String.valueOf(nmin));
            // An earlier stop's request still pending is dropped, so its departures do not replace these.
            AppSingleton.getInstance(this).cancelPendingRequests("ParagensPesq");
            AppSingleton.getInstance(this).addToRequestQueue(stringRequest, "ParagensPesq");
        } catch (Exception e) {
            Log.d("Error: ", e.getMessage());
        }
    }

    /**
     * Takes a near or searched-stop answer, keeps the items matching the selected tab, binds them
     * to a new StopsAdapter and draws their markers; an empty selection widens the search instead.
     */
    public void getParsResultList(List<Paragens> itens) {
        if (progressBar != null)
            progressBar.setVisibility(View.GONE);

        // Clearing inCalc here reopens marcaPnt and getParagensNear for the retries below.
        inCalc = false;

        rvPars_col = new ArrayList<>();
        if (tabs != null) {
            // Tab 1 keeps every item.
            if (tabs.getSelectedTabPosition() == 1) {
                rvPars_col.addAll(itens);
            } else if (tabs.getSelectedTabPosition() > 1) {
                for (Paragens p : itens) {
                    if (p.getModoInt() == 1 && (tabs.getSelectedTabPosition() == 2)) {
                        rvPars_col.add(p);
                    } else if (p.getModoInt() == 2 && (tabs.getSelectedTabPosition() == 4)) {
                        rvPars_col.add(p);
                    } else if (p.getModoInt() == 3 && (tabs.getSelectedTabPosition() == 3)) {
                        rvPars_col.add(p);
                    } else if (p.getModoInt() == 4 && (tabs.getSelectedTabPosition() == 5)) {
                        rvPars_col.add(p);
                    } else if (p.getModoInt() == 8 && (tabs.getSelectedTabPosition() == 6)) {
                        rvPars_col.add(p);
                    }
                }
            }
        }
        // A new adapter is built on each result rather than refreshing the old one.
        if (rvPars_col.size() > 0) {
            // Tapping a row centres that stop at the last fitted zoom and sets clickedStop so
            // location updates stop refitting the camera.
            stopsAdapter = new StopsAdapter(this, rvPars_col, new StopsAdapter.ItemListener() {
                @Override
                public void onItemClick(Paragens item) {
                    clickedStop = true;
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(item.Lat, item.Lon), mapZoom));
                }
            });
            lstStops.setAdapter(stopsAdapter);

            // ficam na lista apenas os selecionados =======================================
            if (tabs != null) {
                // Only the all-modes tab replaces the cache, so a filtered subset never overwrites
                // the full result that later tab switches filter from.
                if (tabs.getSelectedTabPosition() == 1) {
                    pars_col = rvPars_col;
                }
            }
            // =============================================================================

            showParsOnMap(rvPars_col);
        } else {
            // First empty near answer with room to grow: instead of a blind 100 m step, checkDist
            // asks for the nearest stop of this mode.
            if (increaseRadiusOrTime == 1 && (raio + raio_step < maxraio)) {
                checkDist();
            } else if (increaseRadiusOrTime == 1 && (raio + raio_step >= maxraio) && (nmin + nmin_step < maxnmin)){
                nmin += nmin_step;
                marcaPnt(1, true);
            } else if (increaseRadiusOrTime == 2 && (nmin + nmin_step < maxnmin)) {
                nmin += nmin_step;
                marcaPnt(1, true);
            } else
                showSnackbar(R.string.noResults, null);
        }
    }

    /**
     * Takes the nearest-stop answer from checkDist and jumps the radius straight to it when it
     * falls inside the allowed range.
     */
    public void getParsDistResultList(List<Paragens> itens) {
        if (itens != null && itens.size() > 0) {
            // Only the first item's Distance is read.
            int distance = itens.get(0).Distance;
            // For example, with raio 100 and the nearest stop at 350 m, raio becomes 380 and the
            // near query repeats with that circle.
            if (distance < maxraio && distance > raio) {
                // The 30 m margin keeps the nearest stop inside the circle.
                raio = distance + 30;
                marcaPnt(1, true);
            } else {
                // A nearest stop within the current radius or beyond 800 m ends the search: raio
                // is pinned to maxraio so later empty answers grow only the time window.
                rvPars_col = new ArrayList<>();
                raio = maxraio;
                if (stopsAdapter != null && stopsAdapter.getItemCount() > 0) {
                    stopsAdapter.clear();
                    stopsAdapter.notifyDataSetChanged();
                }
                showSnackbar(R.string.noResults, null);
            }
        } else {
            // No answer at all is handled the same way as an out-of-range distance.
            rvPars_col = new ArrayList<>();
            raio = maxraio;
            if (stopsAdapter != null && stopsAdapter.getItemCount() > 0) {
                stopsAdapter.clear();
                stopsAdapter.notifyDataSetChanged();
            }
            showSnackbar(R.string.noResults, null);
        }
    }

    // Verificar distancia mais perto para o raio inicial ser maior ==========================
    private void checkDist() {
        // Queued under "ParagensDist", one of the tags cancelled in onStop.
        StringRequest stringRequest = Services.getNearStopByMode(myContext, String.valueOf(lat1), String.valueOf(lon1), String.valueOf(modo));
        AppSingleton.getInstance(this).addToRequestQueue(stringRequest, "ParagensDist");
    }

    /**
     * Takes the favourites answer, shows it in its own adapter and draws its markers; an empty
     * answer lengthens the window and retries through marcaPnt.
     */
    public void getFavParsResultList(List<Paragens> itens) {
        if (progressBar != null)
            progressBar.setVisibility(View.GONE);

        inCalc = false;

        // Empties the previous near list before the favourites adapter replaces it.
        if (stopsAdapter != null && stopsAdapter.getItemCount() > 0)
            stopsAdapter.clear();

        // stopsAdapter keeps pointing at the near-results adapter, so onMarkerClick reorders that
        // list and not the favourites shown here.
        if (itens.size() > 0) {
            StopsAdapter favAdapter = new StopsAdapter(this, itens, new StopsAdapter.ItemListener() {
                @Override
                public void onItemClick(Paragens item) {
                    clickedStop = true;
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(item.Lat, item.Lon), mapZoom));
                }
            });
            // pars_col is dropped so returning to a mode tab queries again and marcaPnt redraws
            // favourites instead of stale near results.
            pars_col = null;
            lstStops.setAdapter(favAdapter);
            // Kept so marcaPnt can redraw these markers after drawCircle clears the map.
            fav_pars_col = itens;

            showParsOnMap(fav_pars_col);
        } else if (increaseRadiusOrTime == 2 && (nmin + nmin_step < maxnmin)) {
            nmin += nmin_step;
            marcaPnt(1, true);
        } else
            showSnackbar(R.string.noResults, null);
    }

    /**
     * Adds one marker per item without clearing the map, so callers clear first when old markers
     * must go.
     */
    private void showParsOnMap(List<Paragens> dataList) {
        for (Paragens paragem : dataList) {
            // The marker snippet is getNomeCodigoParagemOnMap, and onMarkerClick matches it
            // against getNomeCodigoParagem of the list items.
            addMarkers(paragem.Lat, paragem.Lon, paragem.getModoInt(), paragem.getNomeCodigoParagemOnMap(), null, paragem.getIcoType());

            // Installs the same two-line info window layout on each pass: a bold centred title
            // over a grey snippet.
            mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                @Override
                public View getInfoWindow(Marker marker) {
                    return null;
                }

                @Override
                public View getInfoContents(Marker marker) {
                    LinearLayout info = new LinearLayout(myContext);
                    info.setOrientation(LinearLayout.VERTICAL);

                    TextView title = new TextView(myContext);
                    title.setTextColor(Color.BLACK);
                    title.setGravity(Gravity.CENTER);
                    title.setTypeface(null, Typeface.BOLD);
                    title.setText(marker.getTitle());

                    TextView snippet = new TextView(myContext);
                    snippet.setTextColor(Color.GRAY);
                    snippet.setText(marker.getSnippet());

                    info.addView(title);
                    info.addView(snippet);

                    return info;
                }
            });
        }
    }

    /**
     * Marks the stop picked in the search field and pans to it at the current zoom; nothing
     * happens before the map is ready.
     */
    private void zoomToPars(Paragens item) {
        if (item != null && mMap != null) {
            // Uses pLat/pLon, set from the item just before this call, not the item's fields
            // directly.
            addMarkers(pLat, pLon, item.getModoInt(), item.getNomeCodigoParagemOnMap(), null, item.getIcoType());
            mMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(pLat, pLon)));
        }
    }

    /**
     * Attaches the Street View and my-location handlers; it runs from setUpMap, so both buttons
     * only act once the map exists.
     */
    private void addMapButtons() {
        // Street View
        btSV = findViewById(R.id.bt_streetview);
        // The "parentAct" extra tells StreetViewActivity which screen opened it.
        btSV.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    Intent explicitIntent = new Intent().setClass(myContext, StreetViewActivity.class);
                    explicitIntent.putExtra("parentAct", "StopsAct");
                    // Street View receives a position only when a marker tap or location fix has
                    // set one and no map tap has cleared it.
                    if (!(mLat == 0 || mLon == 0)) {
                        explicitIntent.putExtra("lat1", mLat);
                        explicitIntent.putExtra("lon1", mLon);
                    }
                    startActivity(explicitIntent);
                } catch (Exception ex) { /* empty */ }
            }
        });

        // Go to my location
        btMyLoc.setOnClickListener(new View.OnClickListener() {
            // Does nothing before the map is ready.
            public void onClick(View v) {
                if (mMap != null) {
                    // Without a fix yet the button only restarts location updates; the first fix
                    // will then move the start point.
                    if (myLat > 0) {
                        // Lets the next camera idle re-centre the search, since this animation is
                        // not a user gesture.
                        goMyLoc = true;
                        CameraUpdate myLoc = CameraUpdateFactory.newLatLng(new LatLng(myLat, myLon));
                        mMap.animateCamera(myLoc);
                    }
                    // Restarts updates, which a map pan or a picked suggestion may have stopped.
                    startRequests();
                }
            }
        });
    }

    /**
     * A map tap clears the Street View target and hides its button until the next marker tap.
     */
    public void hideSVbutton() {
        mLat = 0;
        mLon = 0;
        btSV.setVisibility(View.GONE);
    }

    // ===============================================================================================
    private void startRequests() {
        // Updates start only with the permission granted; exceptions from starting them are
        // swallowed.
        if (checkPermissions()) {
            try {
                mRequestingLocationUpdates = true;
                // Begin by checking if the device has the necessary location settings.
                startLocationUpdates();

            } catch (Exception ignored) {}
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stores the map before anything else, because setUpMap and the listeners below depend on
        // mMap.
        mMap = googleMap;

        if (mMap != null) {
            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            mMap.setTrafficEnabled(false);
            mMap.setIndoorEnabled(true);
            mMap.setBuildingsEnabled(true);
            mMap.getUiSettings().setZoomControlsEnabled(false);
            mMap.getUiSettings().setMapToolbarEnabled(false);

            // The map's own location layer stays off; the custom btMyLoc button takes its place
            // and is shown only when permission is granted.
            if (checkPermissions()) {
                mMap.setMyLocationEnabled(false);
                mMap.getUiSettings().setMyLocationButtonEnabled(false);
                btMyLoc.setVisibility(View.VISIBLE);
            }

            // Registers this activity for the map callbacks it implements.
            mMap.setOnMapClickListener(this);
            mMap.setOnMarkerClickListener(this);
            mMap.setOnCameraIdleListener(this);
            mMap.setOnCameraMoveStartedListener(this);

            // Runs the first search or default view now that the map can be drawn on.
            setUpMap();
        }
    }

    /**
     * Records whether the move comes from a gesture; animations from code, such as the bearing or
     * list-tap camera moves, set mapMoved to false.
     */
    @Override
    public void onCameraMoveStarted(int reason) {
        mapMoved = reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE;
    }

    /**
     * After a user pan, or the my-location animation, makes the new map centre the start point and
     * searches again around it.
     */
    @Override
    public void onCameraIdle() {
        // Camera idles caused by code, such as bearing animations, are ignored.
        if (mapMoved || goMyLoc) {
            goMyLoc = false;
            // An unchanged zoom since the previous idle means a pan; a pinch zoom only updates
            // prvMapZoom and keeps the current search.
            if (prvMapZoom == mMap.getCameraPosition().zoom) {
                // A user pan stops location updates so the next fix does not pull the start point
                // back; this must come before lat1/lon1 are set, as stopLocationUpdates zeroes
                // them.
                if (mapMoved) {
                    mapMoved = false;
                    stopLocationUpdates();
                }
                // The camera target is the new start point.
                LatLng center = mMap.getCameraPosition().target;
                lat1 = center.latitude;
                lon1 = center.longitude;

                mMap.clear();
                // The radius restarts at 100 m for the new centre; nmin keeps its current value.
                raio = 100;
                marcaPnt(1, true);
                // The cycle-path tab needs its layer drawn again after marcaPnt clears the map.
                if (modo == 8)
                    addLayerCiclovias();
            }
            mapMoved = false;
        }
        // Updated on every idle, including ignored ones, so the next comparison uses the latest
        // zoom.
        prvMapZoom = mMap.getCameraPosition().zoom;
    }

    // ===============================================================================================
    @Override
    public boolean onMarkerClick(Marker marker) {
        // Remembers the tapped position for Street View, moves matching stops to the top of the
        // list and shows the Street View button.
        if (marker != null) {
            // Any tapped marker, including the start marker, becomes the Street View target.
            mLat = marker.getPosition().latitude;
            mLon = marker.getPosition().longitude;

            String mNome = marker.getSnippet();
            // Reordering needs a non-empty snippet and a near-results adapter with rows.
            if (mNome.length() > 0 && stopsAdapter != null && stopsAdapter.getItemCount() > 0) {
                List<Paragens> oldP = stopsAdapter.getData();
                List<Paragens> newP1 = new ArrayList<>();
                List<Paragens> newP2 = new ArrayList<>();

                // Splits the rows into those whose getNomeCodigoParagem equals the marker snippet
                // and the rest, each keeping its original order.
                for (Paragens c : oldP) {
                    if (c.getNomeCodigoParagem().equals(mNome))
                        newP1.add(c);
                    else
                        newP2.add(c);
                }

                // When every row matches, or none does, the order would not change, so the list is
                // left as is; otherwise the matching rows move to the front of the adapter's own
                // list.
                if (newP1.size() > 0 && newP2.size() > 0) {
                    oldP.clear();
                    oldP.addAll(newP1);
                    oldP.addAll(newP2);
                    stopsAdapter.notifyDataSetChanged();
                }
            }

            // The Street View button appears for any tapped marker.
            btSV.setVisibility(View.VISIBLE);
        }
        // Returning false lets the map run its default marker handling, which shows the info
        // window built in showParsOnMap.
        return false;
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // Any tap on empty map hides the Street View option.
        hideSVbutton();
    }

    /**
     * Sets up the location request with a 10 second interval, a 5 second fastest interval,
     * a minimum displacement of 10 meters and high accuracy priority.
     */
    private void createLocationRequest() {
        // Must run before buildLocationSettingsRequest, which reads mLocationRequest.
        mLocationRequest = new LocationRequest();

        // Sets the desired interval for active location updates. This interval is
        // inexact. You may not receive updates at all if no location sources are available, or
        // you may receive them slower than requested. You may also receive updates faster than
        // requested if other applications are requesting location at a faster interval.
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);

        // Sets the fastest rate for active location updates. This interval is exact, and your
        // application will never receive updates faster than this value.
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);

        // Sets the minimum displacement between location updates in meters
        mLocationRequest.setSmallestDisplacement(SMALLEST_DISPLACEMENT);

        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Creates a callback for receiving location events.
     */
    private void createLocationCallback() {
        // Each fix becomes the start point, the Street View target and the my-location position,
        // then redraws without a new query and turns the map to the device bearing.
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                // Only the most recent location in the batch is used.
                mCurrentLocation = locationResult.getLastLocation();
                lat1 = mCurrentLocation.getLatitude();
                lon1 = mCurrentLocation.getLongitude();
                // The new fix replaces any Street View target set by an earlier marker tap.
                mLat = lat1;
                mLon = lon1;
                // Kept for the my-location button even after a pan moves lat1/lon1 elsewhere.
                myLat = lat1;
                myLon = lon1;
                // Time of this fix in the device's default time format.
                mLastUpdateTime = DateFormat.getTimeInstance().format(new Date());
                // A fix only redraws the circle and cached markers with searchNear false, so
                // moving does not send a query on each update; after a list tap clickedStop stops
                // even that.
                if (!clickedStop)
                    marcaPnt(1, false);

                // The bearing turn runs even when the redraw above was skipped.
                updateCameraBearing(mCurrentLocation);
            }
        };
    }

    /**
     * Uses a {@link com.google.android.gms.location.LocationSettingsRequest.Builder} to build
     * a {@link com.google.android.gms.location.LocationSettingsRequest} that is used for checking
     * if a device has the needed location settings.
     */
    private void buildLocationSettingsRequest() {
        // The settings request covers only the one location request built above.
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        mLocationSettingsRequest = builder.build();
    }

    /**
     * Handles the answer from the settings dialog started in startLocationUpdates.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes are left to the superclass.
        if (requestCode == REQUEST_CHECK_SETTINGS) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    Log.i(TAG, "User agreed to make required location settings changes.");
                    break;
                case Activity.RESULT_CANCELED:
                    Log.i(TAG, "User chose not to make required location settings changes.");
                    // A refusal clears the flag, so onResume does not restart updates on its own.
                    mRequestingLocationUpdates = false;
                    break;
            }
        }
    }

    /**
     * Requests location updates from the FusedLocationApi once the location settings are satisfied.
     */
    private void startLocationUpdates() {
        // Both objects are built in onCreate only when location is on and permission is held, or
        // later by the snackbar action; without them this returns with the flag cleared.
        if (mSettingsClient == null || mLocationSettingsRequest == null) {
            mRequestingLocationUpdates = false;
            return;
        }

        // Begin by checking if the device has the necessary location settings.
        mSettingsClient.checkLocationSettings(mLocationSettingsRequest)
                .addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
                    @Override
                    public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                        // A success also counts, so a later failure will not open the resolution
                        // dialog.
                        nPermAsk++;
                        Log.i(TAG, "All location settings are satisfied.");

                        // Permission is checked again at success time and updates are not
                        // requested without it.
                        if (ActivityCompat.checkSelfPermission(myContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                        // Callbacks run on the calling thread's looper, here the main thread, so
                        // onLocationResult can touch the map directly.
                        mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());

                        updateLocationUI();
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // The cast assumes the settings check fails with an ApiException, as its
                        // status code is needed to choose the handling.
                        int statusCode = ((ApiException) e).getStatusCode();
                        switch (statusCode) {
                            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                Log.i(TAG, "Location settings are not satisfied. Attempting to upgrade " +
                                        "location settings ");
                                try {
                                    // Show the dialog by calling startResolutionForResult(), and check the
                                    // result in onActivityResult().
                                    if (nPermAsk == 0) {
                                        nPermAsk++;
                                        ResolvableApiException rae = (ResolvableApiException) e;
                                        rae.startResolutionForResult(StopsActivity.this, REQUEST_CHECK_SETTINGS);
                                    }
                                } catch (IntentSender.SendIntentException sie) {
                                    Log.i(TAG, "PendingIntent unable to execute request.");
                                }
                                break;
                            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                String errorMessage = "Location settings are inadequate, and cannot be " +
                                        "fixed here. Fix in Settings.";
                                Log.e(TAG, errorMessage);

                                Toast.makeText(StopsActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                                mRequestingLocationUpdates = false;
                        }
                        // Counted after every failure, so the resolution dialog is shown at most
                        // once per activity instance.
                        nPermAsk++;
                    }
                });
    }

    /**
     * Refreshes only the location UI, which has no fields yet.
     */
    private void updateUI() {
        updateLocationUI();
    }

    /**
     * No location-dependent UI fields to update.
     */
    private void updateLocationUI() {

    }

    /**
     * Removes location updates from the FusedLocationApi.
     */
    private void stopLocationUpdates() {
        // Also guards against mFusedLocationClient being null when updates were never started.
        if (!mRequestingLocationUpdates) {
            Log.d(TAG, "stopLocationUpdates: updates never requested, no-op.");
            return;
        }

        // It is a good practice to remove location requests when the activity is in a paused or
        // stopped state. Doing so helps battery performance and is especially
        // recommended in applications that request frequent location updates.
        mFusedLocationClient.removeLocationUpdates(mLocationCallback).addOnCompleteListener(this, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                // The flag is cleared only when the removal task completes, so until then it still
                // reads true.
                mRequestingLocationUpdates = false;
            }
        });
        // Zeroing the start point at once makes drawCircle and getParagensNear skip their work
        // until a fix, a pan or the my-location button sets it again.
        lat1 = 0;
        lon1 = 0;
    }

    /**
     * Turns the map to the device heading while keeping its target, zoom and tilt; a Location
     * without a bearing reports 0, which points north.
     */
    private void updateCameraBearing(Location location) {
        if (mMap == null) {
            return;
        }

        CameraPosition old = mMap.getCameraPosition();
        // Builder(old) copies the whole current camera, so only the bearing changes.
        CameraPosition currentPlace = new CameraPosition.Builder(old)
                .target(mMap.getCameraPosition().target)
                .bearing(location.getBearing())
                .build();

        mMap.animateCamera(CameraUpdateFactory.newCameraPosition(currentPlace));
    }

    /**
     * Shows a long snackbar with an OK action, which runs the given listener or, with null, only
     * dismisses it.
     */
    private void showSnackbar(final int mainTextStringId, View.OnClickListener listener) {
        Snackbar s = Snackbar.make(findViewById(R.id.navigation), getString(mainTextStringId), Snackbar.LENGTH_LONG)
                .setAction(getString(android.R.string.ok), listener);

        // Anchoring to the navigation view's top places the snackbar just above the bottom bar
        // instead of over it.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) s.getView().getLayoutParams();
        params.setAnchorId(R.id.navigation);
        params.anchorGravity = Gravity.TOP;
        params.gravity = Gravity.TOP;
        s.getView().setLayoutParams(params);

        s.show();
    }

    /**
     * Shows a request error until dismissed; clearing inCalc and the progress bar here keeps a
     * failed query from blocking later searches.
     */
    public void alert(String msg) {
        if(progressBar != null)
            progressBar.setVisibility(View.GONE);
        inCalc = false;
        Snackbar.make(findViewById(android.R.id.content), msg, Snackbar.LENGTH_INDEFINITE).setAction(getString(android.R.string.ok), null).show();
    }

    /**
     * Return the current state of the permissions needed.
     */
    private boolean checkPermissions() {
            // Checks the system grant of fine location, unlike getPermissions which reads the
            // stored answer.
            return (ActivityCompat.checkSelfPermission(myContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * True when the device location setting is on, regardless of this app's permission.
     */
    private boolean isLocationEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return LocationManagerCompat.isLocationEnabled(lm);
    }

    /**
     * Prompts for fine location at most once per instance and only while the stored answer is not
     * a denial; the rationale snackbar is used when the system says one should be shown.
     */
    private void requestLocationPermissions() {
        // permRequested is set after either path, and also when the stored answer suppresses the
        // prompt.
        if (!permRequested) {
            boolean shouldProvideRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION);

            // Provide an additional rationale to the user. This would happen if the user denied the
            // request previously, but didn't check the "Don't ask again" checkbox.
            if (locationPermGranted) {
                if (shouldProvideRationale) {
                    Log.i(TAG, "Displaying permission rationale to provide additional context.");
                    showSnackbar(R.string.permission_rationale, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Request permission. It's possible this can be auto answered if device policy sets the permission in a given state or the user denied the request
                            // previously and checked "Never ask again".
                            ActivityCompat.requestPermissions(StopsActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSIONS_REQUEST_CODE);
                        }
                    });
                } else {
                    // Request permission. It's possible this can be auto answered if device policy sets the permission in a given state or the user denied the request
                    // previously and checked "Never ask again".
                    Log.i(TAG, "Requesting permission");
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSIONS_REQUEST_CODE);
                }
            }
            // With a stored denial no prompt is shown, but the request still counts as made.
            permRequested = true;
        }
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        Log.i(TAG, "onRequestPermissionResult");
        // Answers to other request codes are ignored.
        if (requestCode == REQUEST_PERMISSIONS_REQUEST_CODE) {
            // An empty result means the prompt was interrupted; nothing is stored in that case.
            if (grantResults.length <= 0) {
                // If user interaction was interrupted, the permission request is cancelled and you
                // receive empty arrays.
                Log.i(TAG, "User interaction was cancelled.");
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission was granted.
                mRequestingLocationUpdates = true;
                // Granting starts updates at once, but only if the location clients were already
                // built in onCreate.
                startLocationUpdates();

                // The answer is stored as 1 for a grant or 0 for a denial, which getPermissions
                // reads on later launches.
                gravaPermissionResult(permissions, 1);
            }
            else {
                // Permission denied.
                gravaPermissionResult(permissions, 0);
            }
            // Set for every answer, including a cancelled one.
            permRequested = true;
        }
    }

    // ===============================================================================================
    private boolean getPermissions(String perm) {
        // Opens and closes its own SqlData, reusing the shared sql field.
        sql = new SqlData(myContext);
        // Defaults to true when no answer was stored, so a first launch still prompts.
        boolean haveIt = true;
        // A stored answer overrides the default either way.
        if (sql.existPermission(perm)) {
            haveIt = sql.havePermission(perm);
        }
        sql.close();
        return haveIt;
    }

    private void gravaPermissionResult(String[] permission, int res) {
        sql = new SqlData(myContext);
        // savePermissions runs only when getPermissions returns false for this permission and
        // result.
        if (!sql.getPermissions(permission, res))
            sql.savePermissions(permission, res);
        sql.close();
    }

    /**
     * Hides the soft keyboard and drops focus from the search field.
     */
    private void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        // Turning focusable off clears the focus; turning focus-in-touch-mode back on lets a later
        // tap focus the field again.
        etPesquisa.setFocusable(false);
        etPesquisa.setFocusableInTouchMode(true);
    }

    // ===============================================================================================
    public void addMarkers(double latitude, double longitude, int tipo, String snippet, String title, int subTipo) {
        // Picks icon and default title from tipo; unknown types draw nothing.
        if (mMap != null) {
            // The fallback icon and title are used by no drawn marker, since any tipo outside the
            // listed cases becomes 0 below.
            String mTitle = getResources().getString(R.string.pedonal);
            BitmapDescriptor bm = BitmapDescriptorFactory.fromResource(R.drawable.mk_pedestrian);

            // tipo 1 to 4 and 7 each pick one drawable and string resource; 8 also chooses its
            // icon from subTipo.
            if (tipo == 1) {
                bm = BitmapDescriptorFactory.fromResource(R.drawable.busmarker);
                mTitle = getResources().getString(R.string.autocarros);
            } else if (tipo == 2) {
                bm = BitmapDescriptorFactory.fromResource(R.drawable.metromarker);
                mTitle = getResources().getString(R.string.metro);
            } else if (tipo == 3) {
                bm = BitmapDescriptorFactory.fromResource(R.drawable.comboiomarker);
                mTitle = getResources().getString(R.string.comboio);
            } else if (tipo == 4) {
                bm = BitmapDescriptorFactory.fromResource(R.drawable.narcomarker);
                mTitle = getResources().getString(R.string.barcos);
            } else if (tipo == 7) {
                bm = BitmapDescriptorFactory.fromResource(R.drawable.point_peq);
                mTitle = getResources().getString(R.string.bikes);
            } else if (tipo == 8) {
                // subTipo 0, 1 and 2 select the three bike icons named in the trailing comments;
                // any other value uses the same icon as 2.
                if (subTipo == 2) //verde
                    bm = BitmapDescriptorFactory.fromResource(R.drawable.bikemarker);
                else if (subTipo == 0) //vermelho
                    bm = BitmapDescriptorFactory.fromResource(R.drawable.bikemarker00);
                else if (subTipo == 1) //laranja
                    bm = BitmapDescriptorFactory.fromResource(R.drawable.bikemarker05);
                else
                    bm = BitmapDescriptorFactory.fromResource(R.drawable.bikemarker);
                mTitle = getResources().getString(R.string.bikes);
            } else if (tipo == -1) {
                bm = BitmapDescriptorFactory.fromResource(R.drawable.saida);
                mTitle = getResources().getString(R.string.partida);
            } else if (tipo == -2) {
                bm = BitmapDescriptorFactory.fromResource(R.drawable.chegada);
                mTitle = getResources().getString(R.string.chegada);
            } else if (tipo == -3) {
                // tipo -3 keeps a single position marker by removing the previous one before
                // adding the new one.
                if (gpsMarker != null)
                    gpsMarker.remove();
                bm = BitmapDescriptorFactory.fromResource(R.drawable.pin);
                mTitle = getResources().getString(R.string.localizacao);
            } else {
                // Zero marks an unknown type, which the final branch skips.
                tipo = 0;
            }

            // A caller title overrides the type's default; showParsOnMap and zoomToPars pass null,
            // so the default is used.
            if (title == null)
                title = mTitle;

            LatLng latLng = new LatLng(latitude, longitude);
            // The position marker is centred on its point and remembered in gpsMarker for later
            // removal.
            if (tipo == -3) {
                Marker m = mMap.addMarker(new MarkerOptions().position(latLng)
                        .title(title)
                        .snippet(snippet)
                        .icon(bm)
                        .anchor(0.5f, 0.5f)
                );
                if (m != null)
                    gpsMarker = m;

            } else if (tipo != 0) {
                // Other types use the default bottom-centre anchor.
                mMap.addMarker(new MarkerOptions().position(latLng)
                        .title(title)
                        .snippet(snippet)
                        .icon(bm)
                );
            }
        }
    }

    //cores ==================================================================================================
    private void addColorsToMarkers() {
        // Styles features of the latest layer: cycle-path lines by the DESIGNACAO property and
        // bike stations by num_bicicletas.
        for (GeoJsonFeature feature : mLayer.getFeatures()) {
            if (feature.hasProperty("DESIGNACAO")) {
                GeoJsonLineStringStyle lineStringStyle = new GeoJsonLineStringStyle();

                // Every cycle-path line gets the same translucent colour.
                lineStringStyle.setColor(Color.argb(86, 228, 51, 27));

                feature.setLineStringStyle(lineStringStyle);
            } else if (feature.hasProperty("num_bicicletas")) {
                // Title and two-line snippet come from the station properties and show in the
                // station's info window.
                String title = feature.getProperty("desig_comercial");
                String snippet = myContext.getString(R.string.bicicletas_disponiveis) + ": " + feature.getProperty("num_bicicletas") + "\n" +
                        myContext.getString(R.string.docas) + ": " + feature.getProperty("num_docas");
                // An unparsable or missing bike count stays 999 and falls through to the default
                // icon.
                int nBicis = 999;
                try {
                    nBicis = Integer.parseInt(feature.getProperty("num_bicicletas"));
                } catch (Exception ignore) {}

                GeoJsonPointStyle pointStyle = new GeoJsonPointStyle();

                BitmapDescriptor bm = BitmapDescriptorFactory.fromResource(R.drawable.bikemarker);
                // Zero bikes selects bikemarker00, fewer than three selects bikemarker05, and
                // three or more keeps bikemarker; for example, 2 gives bikemarker05 and 5 gives
                // bikemarker.
                if (nBicis == 0) //vermelho
                    bm = BitmapDescriptorFactory.fromResource(R.drawable.bikemarker00);
                else if (nBicis < 3) //laranja
                    bm = BitmapDescriptorFactory.fromResource(R.drawable.bikemarker05);

                pointStyle.setIcon(bm);
                pointStyle.setTitle(title);
                pointStyle.setSnippet(snippet);
                feature.setPointStyle(pointStyle);
            }
        }
    }

    private static  float impactToColor(String feature) {
        if (feature.equals("relevante")) {
            return 60;
        } else if (feature.equals("elevado")) {
            return 0;
        }
        return 120;
    }

    /**
     * Draws the cycle-path layer from cache when it holds features, otherwise requests it around
     * the start point; the station layer follows in getCicloviasGeoJsonResult.
     */
    private void addLayerCiclovias() {
        try {
            // A cached object without a "features" entry counts as missing and is fetched again.
            if(ciclovias == null || ciclovias.isNull("features")) {
                StringRequest stringRequest = Services.GetCicloviasGeoJson(myContext, lat1, lon1);

                AppSingleton.getInstance(this).addToRequestQueue(stringRequest, "CicloviasGeoJson");
            } else
                getCicloviasGeoJsonResult(ciclovias);
        } catch (Exception e) {
            Log.d("Error: ", e.getMessage());
        }
    }

    public void getCicloviasGeoJsonResult(JSONObject json) {
        // Ignores a missing map and JSON without features, so neither layer is drawn then.
        if (mMap == null || json == null || json.isNull("features")) return;

        // Caching the result spares the next tab switch or pan a new request.
        ciclovias = json;
        // The new layer replaces mLayer, so addColorsToMarkers styles these features.
        mLayer = new GeoJsonLayer(mMap, ciclovias);

        addColorsToMarkers();

        mLayer.addLayerToMap();

        // Stations are loaded only after the paths, so they are drawn above them.
        addLayerEstGira();
    }

    /**
     * Same cache-or-fetch rule as addLayerCiclovias, for the bike-station layer.
     */
    private void addLayerEstGira() {
        try {
            // The request is centred on the current start point, which may be 0 after location
            // updates stop.
            if(est_gira == null || est_gira.isNull("features")) {
                StringRequest stringRequest = Services.GetBikesGeoJson(myContext, lat1, lon1);

                AppSingleton.getInstance(this).addToRequestQueue(stringRequest, "BikesGeoJson");
            } else
                getBikesGeoJsonResult(est_gira);
        } catch (Exception e) {
            Log.d("Error: ", e.getMessage());
        }
    }

    /**
     * Adds the bike-station layer as a second GeoJsonLayer, leaving the cycle-path layer on the
     * map.
     */
    public void getBikesGeoJsonResult(JSONObject json) {
        if (mMap == null || json == null || json.isNull("features")) return;

        // Cached for later redraws after the map is cleared.
        est_gira = json;
        mLayer = new GeoJsonLayer(mMap, est_gira);

        addColorsToMarkers();

        mLayer.addLayerToMap();
    }

    // ===============================================================================================
    // NAVEGAR
    public void NavGo(View v) {
        // Bottom-bar handler; a view id other than the three listed starts nothing.
        Intent explicitIntent;
        // Each target gets the start point only when both coordinates are non-zero.
        switch (v.getId()) {
            case R.id.btNavPercursos:
                explicitIntent = new Intent().setClass(myContext, MainActivity.class);
                // MainActivity and HorariosActivity read "lat", "lon" and "morada", while
                // TarifariosActivity gets "lat1", "lon1" and "morada1".
                if (!(lat1 == 0 || lon1 == 0)) {
                    explicitIntent.putExtra("lat", lat1);
                    explicitIntent.putExtra("lon", lon1);
                    explicitIntent.putExtra("morada", morada1);
                }
                startActivity(explicitIntent);
                break;
            case R.id.btNavHorarios:
                explicitIntent = new Intent().setClass(myContext, HorariosActivity.class);
                if (!(lat1 == 0 || lon1 == 0)) {
                    explicitIntent.putExtra("lat", lat1);
                    explicitIntent.putExtra("lon", lon1);
                    explicitIntent.putExtra("morada", morada1);
                }
                startActivity(explicitIntent);
                break;
            case R.id.btNavInfo:
                explicitIntent = new Intent().setClass(myContext, TarifariosActivity.class);
                if (!(lat1 == 0 || lon1 == 0)) {
                    explicitIntent.putExtra("lat1", lat1);
                    explicitIntent.putExtra("lon1", lon1);
                    explicitIntent.putExtra("morada1", morada1);
                }
                startActivity(explicitIntent);
                break;
        }
    }

    // ===============================================================================================
    void setHelpView(View rootView) {
        // Runs a chain of three tooltips, each shown from the previous one's dismiss listener, but
        // only when the showHelp preference is on.
        if (rootView != null) {
            SqlData sql = new SqlData(myContext);
            // The preference is read once, and the database is closed before any tooltip shows.
            boolean showHelp = sql.getPreference("showHelp");
            sql.close();

            if (showHelp) {
                // The first tooltip passes show false, so it appears only when SqlData reports
                // help as due for this anchor; the next two force themselves with show true.
                checkHelpStatus(rootView, Gravity.BOTTOM, getString(R.string.Help_Stops_BtHorComplParagem), false, false,
                        new SimpleTooltip.OnDismissListener() {
                    @Override
                    public void onDismiss(SimpleTooltip tooltip) {
                        if (mMap != null) {
                            try {
                                // Anchored to the map fragment's view; any failure while finding
                                // it ends the chain silently.
                                View frag = (getSupportFragmentManager().findFragmentById(R.id.map)).getView();
                                checkHelpStatus(frag, Gravity.BOTTOM, getString(R.string.Help_Stops_BtMapa), true, true,
                                        new SimpleTooltip.OnDismissListener() {
                                    @Override
                                    public void onDismiss(SimpleTooltip tooltip) {
                                        if (tabs != null && tabs.getTabCount() > 0) {
                                            // Scrolls the tab strip to its end so the last tab is
                                            // on screen before the tooltip is anchored to it.
                                            tabs.scrollTo(tabs.getWidth(), 0);
                                            checkHelpStatus(tabs.getTabAt(tabs.getTabCount() - 1).view, Gravity.BOTTOM, getString(R.string.Help_Stops_Bikes), true, true, null);
                                        }
                                    }
                                });
                            }catch (Exception e) { /* empty */}
                        }
                    }
                });
            }
        }
    }

    /**
     * Shows a modal tooltip that closes only on a tap inside it, when help is due for this anchor
     * or show forces it.
     */
    private void checkHelpStatus(View anchor, int gravity, String msg, boolean transparentOverlay, boolean show, SimpleTooltip.OnDismissListener onDismissListener) {
        SqlData sql = new SqlData(myContext);
        // The call is made even when show is true, and the screen name "Stops" is passed with the
        // anchor.
        boolean helpStatus = sql.showHelp(anchor, "Stops");
        // A null listener means nothing follows the dismissal.
        if (helpStatus || show) {
            new SimpleTooltip.Builder(this)
                    .anchorView(anchor)
                    .text(msg)
                    .gravity(gravity)
                    .animated(true)
                    .maxWidth(R.dimen.simpletooltip_max_width)
                    .transparentOverlay(transparentOverlay)
                    .dismissOnOutsideTouch(false)
                    .dismissOnInsideTouch(true)
                    .modal(true)
                    .onDismissListener(onDismissListener)
                    .build()
                    .show();
        }
        sql.close();
    }

    // Menu click events ======================================================================
    public void changeFav(Paragens c) {
        // Toggles the stop in local favourites; a new favourite is also uploaded when a user with
        // a token is logged in.
        boolean isFav = c.isFavorita(myContext);

        SqlData sql = new SqlData(myContext);

        // The new favourite is stored with type code 4 and the stop's name, codes, operator and
        // coordinates.
        if (!isFav) {
            // Upload happens only after the local insert succeeds.
            if (sql.newParFavorito(4, c.Nome_Paragem, c.CodPar, c.Cod_Paragem, c.CodOp, c.Operador, c.Lat, c.Lon)) {

                // Without a logged user or token the favourite stays local.
                User user = sql.isUserLogged();
                if (user != null && user.Token != null) {
                    StringRequest sr = Services.setNewPar(myContext, c, user);
                    AppSingleton.getInstance(this).addToRequestQueue(sr, "UplPar");
                }
            }
        } else {
            // Removal uses the local Id when positive, otherwise the stop code.
            if (c.Id > 0)
                sql.delParFavorito(c.Id);
            else
                sql.delParFavorito(c.CodPar);
        }
        sql.close();

        // Reloads the local list so it matches the change just made.
        paragensFavList = getParagensFavList();
    }
    // ==========================================================================================

    public void goHorPar(Paragens c) {
        // Opens the schedule for this stop and line, passing the start point when there is one so
        // the next screen can return with it.
        Intent intent = new Intent().setClass(myContext, HorariosParagemActivity.class);

        // A start point of 0 in either coordinate is not passed on.
        if (!(lat1 == 0 || lon1 == 0)) {
            intent.putExtra("lat1", lat1);
            intent.putExtra("lon1", lon1);
            intent.putExtra("morada1", morada1);
        }

        intent.putExtra("parentAct", "StopsAct");

        intent.putExtra("codPar", c.CodPar);
        intent.putExtra("modo", c.getModoInt());
        intent.putExtra("parNome", c.getNomeCodigoOperadorParagem());

        // CodOp must hold an integer string, as it is parsed here; CodCarr is passed on as is.
        intent.putExtra("codOp", Integer.parseInt(c.CodOp));
        intent.putExtra("codCarr", c.CodCarr);
        intent.putExtra("opNome", c.Operador);
        intent.putExtra("carrNome", c.Nome_Carreira);
        intent.putExtra("carrN", c.CarrNum);
        intent.putExtra("tipo", 0);

        startActivity(intent);
    }

    public void goCarreira(Paragens c) {
        // Opens the line's schedule with the stop as context; the start point is passed when both
        // coordinates are non-zero and the item has a CodOp.
        Intent intent = new Intent().setClass(this, HorariosCarreiraActivity.class);

        // Only the start-point extras depend on these checks; the fields below are read from c in
        // any case.
        if (!(lat1 == 0 || lon1 == 0)) {
            if (c != null && c.CodOp != null) {
                intent.putExtra("lat1", lat1);
                intent.putExtra("lon1", lon1);
                intent.putExtra("morada1", morada1);
            }
        }

        // Both CodOp and CodCarr must hold integer strings here, unlike goHorPar where CodCarr
        // stays a string.
        intent.putExtra("codOp", Integer.parseInt(c.CodOp));
        intent.putExtra("codCarr", Integer.parseInt(c.CodCarr));
        intent.putExtra("opNome", c.Operador);
        intent.putExtra("carrNome", c.Nome_Carreira);
        intent.putExtra("carrN", c.CarrNum);
        intent.putExtra("modo", c.getModoInt());
        intent.putExtra("tipo", 0);

        intent.putExtra("parentAct", "StopsAct");
        intent.putExtra("codPar", c.CodPar);
        intent.putExtra("horaPar", c.Hora);
        intent.putExtra("parNome", c.getNomeCodigoOperadorParagem());

        startActivity(intent);
    }
    // ===============================================================================================
}
