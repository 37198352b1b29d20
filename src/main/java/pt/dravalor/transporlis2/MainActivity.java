/*
 * Runs the app's main screen: a map with the user's position, start and destination markers, lists
 * of favourite places and recent routes, alert counts in the drawer, and sign-in through Firebase.
 * Fused location updates set the current point and, until the user picks a point by long-pressing
 * the map, the start point as well. Addresses come back from FetchAddressIntentService through
 * AddressResultReceiver and land in morada1 or morada2 according to moradaPC. When a long-press
 * sets one end and the other is already known, the route screen opens with both ends. The location
 * client, request and settings request are built in onCreate, or in the snackbar action when
 * location is off, and startLocationUpdates does nothing until they exist; local data goes through
 * short-lived SqlData instances held in the shared sql field.
 */
package pt.dravalor.transporlis2;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.location.LocationManagerCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.StringRequest;
import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.ErrorCodes;
import com.firebase.ui.auth.FirebaseAuthUIActivityResultContract;
import com.firebase.ui.auth.IdpResponse;
import com.firebase.ui.auth.data.model.FirebaseAuthUIAuthenticationResult;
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
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static java.lang.Math.max;
import static java.lang.Math.min;

/**
 * Registers itself as the drawer item listener and, in onMapReady, as the map's click, long-click
 * and marker-click listener, so the map callbacks read and write the same fields as the rest of
 * the screen.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener,
        OnMapReadyCallback,
        GoogleMap.OnMapLongClickListener,GoogleMap.OnMarkerClickListener,GoogleMap.OnMapClickListener {

    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Holds the activity itself so anonymous listeners and callbacks, where this would be the
     * inner object, can still pass a Context.
     */
    private final Context myContext = this;
    private final String uId = null;
    private LatLng loc;
    private LatLng gpPartida = null;
    private LatLng gpChegada = null;
    private int mapZoom = 7;
    /**
     * lat/lon hold the most recent point from a location update, a last-known location or a
     * long-press. mLat/mLon hold the point passed to search and street view; each location update
     * or marker tap sets it and a map tap zeroes it. The checks below treat a zero in either
     * coordinate as unset.
     */
    private double lat = 0, lon = 0, mLat = 0, mLon = 0;
    /**
     * Start point and its address text. The start is only sent to other screens when both lat1 and
     * lon1 are non-zero.
     */
    private double lat1 = 0, lon1 = 0;private String morada1 = "",coords1="";
    /**
     * Destination point and its address text, filled by a long-press on the map; with a zero
     * coordinate no destination marker is drawn and no route is opened.
     */
    private double lat2 = 0, lon2 = 0;private int alt = -1;private String morada2 = "",coords2="";
    private boolean mAddressRequested = false;
    private Marker gpsMarker = null;
    /**
     * Which end the user last chose through the long-press dialog: 1 start, 2 destination. While
     * it stays 0, every location update moves the start point to the current position; once it is
     * set, updates no longer touch the start.
     */
    private int clickedPC = 0;
    // The address that the next look-up result fills: 2 the destination (long-press), else the start.
    private int moradaPC = 1;
    NavigationView navigationView;private View headerview;
    // Location-related constants
    private static final int RC_SIGN_IN = 123;
    /**
     * Request code for the runtime location permission prompt, matched in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_PERMISSIONS_REQUEST_CODE = 34;
    private static final int REQUEST_PERMISSIONS_GPS_CODE = 35;
    /**
     * Request code for the system dialog that turns location settings on; the user's answer
     * arrives in onActivityResult.
     */
    private static final int REQUEST_CHECK_SETTINGS = 1;
    /**
     * Timing for the fused provider: updates requested every 10 s, accepted as often as every 5 s,
     * and only after the device has moved at least 10 m.
     */
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10000;
    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 5000;
    private static final float SMALLEST_DISPLACEMENT = 10;
    /**
     * Request code for search-screen launches that define or change home and work places;
     * onActivityResult saves the answer as a favourite.
     */
    private final int SET_PLACE_LOCATION=124;

    // Keys for storing activity state in the Bundle.
    private static final String KEY_LOCATION = "location";
    /**
     * Bundle keys written in onSaveInstanceState and read back one by one in
     * updateValuesFromBundle, so a renamed key has to change in both places.
     */
    private static final String KEY_LAST_UPDATED_TIME_STRING = "last-updated-time-string";
    // Used to keep track of user's preferred address selection mode.
    private static final String ADDRESS_REQUESTED_KEY = "address-request-pending";
    private static final String LOCATION_ADDRESS_KEY = "location-address";
    private static final String KEY_REQUESTING_LOCATION_UPDATES = "requesting-location-updates";
    // Receives the address lookup result from the service.
    private AddressResultReceiver mResultReceiver;
    /**
     * Time of the last location update, formatted with the device's default time format.
     */
    private String mLastUpdateTime;
    // Tracks whether location updates are requested.
    private Boolean mRequestingLocationUpdates;
    // Provides access to the Fused Location Provider API.
    private FusedLocationProviderClient mFusedLocationClient;
    // The received coordinates, most recent or not.
    private Location mCurrentLocation;
    /**
     * Last known location from getLastLocation in getAddress; startIntentService sends it for
     * address look-up.
     */
    private Location mLastLocation;
    /**
     * Latest address text from the look-up service. onCreate sets it to an empty string so
     * displayAddressOutput can compare it before any result arrives.
     */
    private String mAddressOutput;

    // Used to encapsulate a set of location-related settings
    private LocationSettingsRequest mLocationSettingsRequest;
    // Stores parameters for requests to the FusedLocationProviderApi.
    private LocationRequest mLocationRequest;
    // Used to get an instance of the {@code SettingsClient} through which checks on the device's
    // location settings are performed.
    private SettingsClient mSettingsClient;
    /**
     * Built once in createLocationCallback; the same instance is given to requestLocationUpdates
     * and to removeLocationUpdates, which matches the registration by callback.
     */
    private LocationCallback mLocationCallback;

    /**
     * Starts from the stored permission record and is true when no record exists; while false,
     * requestLocationPermissions shows no system prompt. The snackbar action in onCreate sets it
     * to true.
     */
    private boolean locationPermGranted = false;
    /**
     * Set after the first pass through requestLocationPermissions or after a permission result, so
     * onStart asks at most once for the life of this activity instance.
     */
    private boolean permRequested = false;
    /**
     * Counts finished location-settings checks, successful or not. The settings resolution dialog
     * is shown only while it is 0, so it appears at most once per activity instance; onCreate also
     * checks it before showing its snackbar.
     */
    private int nPermAsk = 0;

    /**
     * Null until onMapReady; setUpMapIfNeeded uses that to decide whether to ask for the map
     * again.
     */
    private GoogleMap mMap;
    ImageButton btMyLoc, ibAlertas, btSV;
    private Button btMMMap,btMMSat;
    EditText etSearch;
    /**
     * Shared handle reassigned by most data methods, each of which opens a new SqlData and closes
     * it. Calls such as getFavoritos overwrite it, so callers close their own instance before
     * making such a call.
     */
    protected SqlData sql;
    /**
     * Whether help tooltips are on: read from the stored preference in onCreate, changed by the
     * drawer switch and checked before the events tooltip is shown.
     */
    private boolean showHelp = false;
    RecyclerView lstFav,lstPerc;
    private TextView tvNavH;
    private double[] bbox;

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so the inflated views and
        // toolbar pick it up.
        setTheme(R.style.AppThemeNoActionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The toolbar shows no title text; the toggle below still adds the drawer icon.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        //set the app icon in the drawer
        final DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Links the toolbar icon to the drawer; syncState makes the icon match whether the drawer
        // is open or closed right now.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        // Layouts

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        headerview = navigationView.getHeaderView(0);
        tvNavH = headerview.findViewById(R.id.tvNavHeader);
        // Tapping the drawer header starts the sign-in flow; callFBlogin does nothing when a user
        // is already signed in.
        tvNavH.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callFBlogin();
            }
        });
        // isUserLogged also fills the header with the user's name and photo when someone is signed
        // in, so the header and the logout item agree at start-up.
        if (!isUserLogged())
            navigationView.getMenu().findItem(R.id.nav_logout).setVisible(false);
        else
            navigationView.getMenu().findItem(R.id.nav_logout).setVisible(true);
        sql = new SqlData(myContext);
        // Help Status
        showHelp=sql.getPreference("showHelp");
        navigationView.getMenu().findItem(R.id.nav_ajuda).setChecked(showHelp);
        // The help switch is the action view of the help menu item. Turning it off calls delHelp;
        // turning it on stores the preference as 1. The listener opens its own SqlData because the
        // one used here is closed right after set-up.
        Switch switchHelp = (Switch) navigationView.getMenu().findItem(R.id.nav_ajuda).getActionView();
        switchHelp.setChecked(showHelp);
        switchHelp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sql=new SqlData(myContext);
                if(!isChecked){
                    sql.delHelp();showHelp=false;
                }else {
                    sql.UpdPreference("showHelp",1);showHelp=true;
                }
                navigationView.getMenu().findItem(R.id.nav_ajuda).setChecked(showHelp);
                sql.close();
            }
        });
        sql.close();

        ImageButton btOpenMenu = findViewById(R.id.bt_menu);
        btOpenMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    drawer.openDrawer(GravityCompat.START);
                } catch (Exception ignored) {
                }
            }
        });

        Button btNavPercursos = findViewById(R.id.btNavPercursos);
        btNavPercursos.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.routes_1, 0, 0);
        btNavPercursos.setTextColor(getResources().getColor(R.color.pear));

        etSearch = findViewById(R.id.etParaOndeQuerIr);
        etSearch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                // Tapping the search field opens the search screen with tipo 6 instead of letting
                // the user type here. mLat/mLon go along when both are non-zero, and the start
                // address when one is known. Returning false lets the field's normal touch
                // handling continue, and performClick keeps click semantics for accessibility.
                if (MotionEvent.ACTION_UP == motionEvent.getAction()) {
                    Intent intent = new Intent().setClass(myContext, PesquisasActivity.class);
                    intent.putExtra("tipo", 6);
                    if(mLat!=0 && mLon!=0){
                        intent.putExtra("lat",mLat);intent.putExtra("lon",mLon);
                    }
                    if(!morada1.equals(""))
                        intent.putExtra("morada1",morada1);
                    startActivity(intent);
                    v.performClick();
                }
                return false;
            }
        });

        lstFav = findViewById(R.id.lvLocPercFav);
        lstFav.setLayoutManager(new LinearLayoutManager(this));
        lstFav.addItemDecoration(new DividerItemDecoration(myContext, DividerItemDecoration.VERTICAL));

        lstPerc = findViewById(R.id.lvLocPercRec);
        lstPerc.setLayoutManager(new LinearLayoutManager(this));

        ibAlertas = findViewById(R.id.ibAlertas);
        // Hidden until getAlertsResultList finds at least one event.
        ibAlertas.setVisibility(View.GONE);

        // Search and map related
        getFavoritos();
        getPercRecentes();
        // The alerts request is only queued here; Volley delivers its response later, so whatever
        // it changes happens after start-up.
        getAlerts();

        // True unless a stored record says the permission was refused.
        locationPermGranted = getPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Location related variables
        mResultReceiver = new AddressResultReceiver(new Handler());
        mAddressRequested = false;
        mAddressOutput = "";
        mRequestingLocationUpdates = false;
        mLastUpdateTime = "";
        // Restores saved state after the defaults above, so saved values take precedence over
        // them.
        updateValuesFromBundle(savedInstanceState);

        // With device location switched off, the location objects are only built when the user
        // taps the snackbar action, which also starts updates; that settings check can raise the
        // system dialog to turn location on. Otherwise they are built now if the stored record or
        // the actual permission allows it; if neither holds they stay null, and
        // startLocationUpdates just clears mRequestingLocationUpdates.
        if (!isLocationEnabled(myContext)&& nPermAsk == 0) {
            showSnackbar(R.string.permission_rationale, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mFusedLocationClient = LocationServices.getFusedLocationProviderClient(myContext);
                    mSettingsClient = LocationServices.getSettingsClient(myContext);
                    createLocationCallback();
                    createLocationRequest();
                    buildLocationSettingsRequest();
                    permRequested = false;
                    locationPermGranted = true;
                    startLocationUpdates();
                }
            });
        } else if (locationPermGranted || checkPermissions()) {
            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
            mSettingsClient = LocationServices.getSettingsClient(this);
            createLocationCallback();
            createLocationRequest();
            buildLocationSettingsRequest();
        }
        btMyLoc = findViewById(R.id.ibMyLocation);
        btMyLoc.setVisibility(View.GONE); //Activa-se depois de se obter a localização

        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        setUpMapIfNeeded();

        final ScrollView scPrInfo = findViewById(R.id.scrollView2);
        // Starts the info scroll view at its top.
        scPrInfo.smoothScrollTo(0, 0);
    }

    /*
    ************************************************************
    ********************** Help Tooltips ***********************
    ***********************************************************/
    private void checkHelpStatus(View anchorView, int gravity, String txt) {
        //Show Help
        sql = new SqlData(myContext);
        // sql.showHelp decides, per anchor view on the "Main" screen, whether this tooltip should
        // appear. The tooltip is modal and closes only when touched inside, since outside touches
        // do not dismiss it.
        if(sql.showHelp(anchorView,"Main")) {
            new SimpleTooltip.Builder(this).anchorView(anchorView)
                    .text(txt).gravity(gravity).animated(true).maxWidth(R.dimen.simpletooltip_max_width)
                    .transparentOverlay(false).dismissOnOutsideTouch(false).dismissOnInsideTouch(true)
                    .modal(true).build().show();
        }
        sql.close();
    }
    /*
    ************************************************************
    ******** Main Activity Life Cycle Overridden Methods *******
    ***********************************************************/

    @Override
    public void onStart() {
        // Without the permission, asks for it, at most once per instance. With the permission and
        // device location on, it looks up the address of the last known position and starts
        // periodic updates; mAddressRequested must be true first or getAddress skips the look-up.
        super.onStart();
        if (!checkPermissions()) {
            requestLocationPermissions();
        } else if (isLocationEnabled(myContext)) {
            mAddressRequested = true;//NEEDED TO CALL AUTOMATICALLY THE GETADRESS VIA onSuccess Listener
            getAddress();
            mRequestingLocationUpdates = true;
            startLocationUpdates();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Asks for the map again if onMapReady has not set it yet.
        setUpMapIfNeeded();
        // Restarts updates stopped by onPause, because stopLocationUpdates leaves
        // mRequestingLocationUpdates set.
        if(isLocationEnabled(myContext) && mRequestingLocationUpdates && checkPermissions()) {
            startLocationUpdates();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Location updates are removed while the screen is not in the foreground.
        stopLocationUpdates();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // These tags match the ones used when queueing: "UplFav" in setFavorito, "newUser" in
        // sendUser2Server and "Alerts" in getAlerts. Cancelling them stops responses from being
        // delivered after the screen is destroyed.
        if (AppSingleton.getInstance(myContext).getRequestQueue() != null) {
            AppSingleton.getInstance(myContext).cancelPendingRequests("UplFav");
            AppSingleton.getInstance(myContext).cancelPendingRequests("newUser");
            AppSingleton.getInstance(myContext).cancelPendingRequests("Alerts");
        }
    }

    /**
     * Updates fields based on data stored in the bundle.
     *
     * @param savedInstanceState The activity state saved in the Bundle.
     */
    private void updateValuesFromBundle(Bundle savedInstanceState) {
        // savedInstanceState is null on a fresh start; each key is checked on its own, so a partly
        // filled Bundle restores only the values it holds.
        if (savedInstanceState != null) {
            // Update the value of mAddressRequested from the Bundle.
            if (savedInstanceState.keySet().contains(ADDRESS_REQUESTED_KEY)) {
                mAddressRequested = savedInstanceState.getBoolean(
                        ADDRESS_REQUESTED_KEY);
            }

            // Check savedInstanceState to see if the address was previously requested.
            if (savedInstanceState.keySet().contains(LOCATION_ADDRESS_KEY)) {
                mAddressOutput = savedInstanceState.getString(LOCATION_ADDRESS_KEY);
                // moradaPC still has its default of 1 here, so a restored address goes into
                // morada1.
                displayAddressOutput();
            }
            // Check savedInstanceState to see if the location updates are currently
            // active.
            if (savedInstanceState.keySet().contains(KEY_REQUESTING_LOCATION_UPDATES)) {
                mRequestingLocationUpdates = savedInstanceState.getBoolean(
                        KEY_REQUESTING_LOCATION_UPDATES);
            }
            // Check savedInstanceState to see if the location is stored.
            if (savedInstanceState.keySet().contains(KEY_LOCATION)) {
                mCurrentLocation = savedInstanceState.getParcelable(KEY_LOCATION);
            }

            // Check savedInstanceState to see if the location update time was saved.
            if (savedInstanceState.keySet().contains(KEY_LAST_UPDATED_TIME_STRING)) {
                mLastUpdateTime = savedInstanceState.getString(KEY_LAST_UPDATED_TIME_STRING);
            }
            // Runs before onCreate builds the fused client, so getAddress returns without a
            // look-up at this point. When a location was restored, mAddressRequested is left true
            // for the next call.
            updateUI();
        }
    }

    /**
     * Stores activity data in the Bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // State is written before super.onSaveInstanceState, with the keys read in
        // updateValuesFromBundle. mCurrentLocation may be null, and getParcelable then gives null
        // back.
        savedInstanceState.putBoolean(ADDRESS_REQUESTED_KEY, mAddressRequested);
        savedInstanceState.putString(LOCATION_ADDRESS_KEY, mAddressOutput);
        savedInstanceState.putBoolean(KEY_REQUESTING_LOCATION_UPDATES, mRequestingLocationUpdates);
        savedInstanceState.putParcelable(KEY_LOCATION, mCurrentLocation);
        savedInstanceState.putString(KEY_LAST_UPDATED_TIME_STRING, mLastUpdateTime);
        super.onSaveInstanceState(savedInstanceState);
    }

    /*
    ************************************************************
    ********************** App Specific ************************
    ***********************************************************/
    public void getPercRecentes() {
        try {
            sql = new SqlData(myContext);
            // Recent routes come from SqlData.getPercursos; the card is shown only when that list
            // has items and hidden otherwise.
            final List<Percursos> percList = sql.getPercursos(this,"4");
            CardView cvPercRec = findViewById(R.id.cardView2);

            if (percList.size() > 0) {
                PercursosAdapter adapter = new PercursosAdapter(this,percList, new PercursosAdapter.ItemListener() {
                    @Override
                    public void onItemClick(Percursos item) {
                        // A tapped route opens Route1Activity with tipo 5 and both stored ends and
                        // names, so the route does not depend on the current position.
                        Intent intent = new Intent().setClass(myContext, Route1Activity.class);intent.putExtra("tipo", 5);
                        intent.putExtra("lat1",item.Lat1);intent.putExtra("lon1",item.Lon1);intent.putExtra("morada1",item.Nome1);
                        intent.putExtra("lat2",item.Lat2);intent.putExtra("lon2",item.Lon2);intent.putExtra("morada2",item.Nome2);
                        startActivity(intent);
                    }
                });
                // The divider is added only when none exists, because this method runs again after
                // each deletion and would otherwise stack dividers.
                lstPerc.setAdapter(adapter);if(lstPerc.getItemDecorationCount()==0) lstPerc.addItemDecoration(new DividerItemDecoration(myContext, DividerItemDecoration.VERTICAL));
                cvPercRec.setVisibility(View.VISIBLE);
            } else
                cvPercRec.setVisibility(View.GONE);
            sql.close();
        } catch (Exception ex) {
            // A failure while loading is only logged; the card keeps whatever visibility it had.
            Log.d("Error: ", ex.getMessage());
        }
    }

    /**
     * Returns the first stored favourite of the given type, or a new empty Favoritos when there is
     * none, so callers never receive null.
     */
    public Favoritos getFavorito(int Tipo) {
        Favoritos uFav = new Favoritos();
        sql = new SqlData(myContext);final List<Favoritos> favList = sql.getFavoritos(this,Tipo);
        if(favList.size()>0)
            uFav=favList.get(0);
        sql.close();
        return uFav;
    }

    /**
     * True when at least one favourite of the given type is stored.
     */
    public boolean isFavoritoDefined(int Tipo){
        boolean isFavDef = false;
        sql = new SqlData(myContext);final List<Favoritos> favList = sql.getFavoritos(this,Tipo);
        if(favList.size()>0)
            isFavDef=true;
        sql.close();
        return isFavDef;
    }

    public void getFavoritos(){
        try {
            // Home and work are looked up as types 1 and 2; getFavoritos(this,0) gives the list
            // that is shown, and empty home or work entries are inserted into it.
            int NCASA = 1, NTRABALHO = 2;
            sql = new SqlData(myContext);
            final List<Favoritos> casaList = sql.getFavoritos(this, NCASA);
            final List<Favoritos> trbList = sql.getFavoritos(this,NTRABALHO);
            final List<Favoritos> favList = sql.getFavoritos(this,0);

            // A missing home or work becomes an entry with Id 0, an empty address and zero
            // coordinates, with home at index 0 and work at index 1. With no home, no work and
            // stored favourites [A, B], home goes in first to give [Home, A, B], then work at
            // index 1 gives [Home, Work, A, B]. With nothing stored the list becomes [Home, Work].
            if (casaList.size() == 0){
                Favoritos favClass=new Favoritos(0,NCASA,"",getText(R.string.home).toString(),0.0,0.0,0.0,0.0);
                if(favList.size()>0)
                    favList.add(0,favClass);
                else
                    favList.add(favClass);
            }

            if (trbList.size() == 0) {
                Favoritos favClass=new Favoritos(0,NTRABALHO,"",getText(R.string.work).toString(),0.0,0.0,0.0,0.0);
                if(favList.size()>1)
                    favList.add(1,favClass);
                else
                    favList.add(favClass);
            }

            // The list is empty only when home and work are both stored and no other favourites
            // exist; the adapter is then left as it was.
            if (favList.size() > 0) {
                FavoritosAdapter adapter = new FavoritosAdapter(this,favList, new FavoritosAdapter.ItemListener() {
                    @Override
                    public void onItemClick(Favoritos item) {
                        // An entry with Id 0 and Tipo 1 or 2 is an undefined home or work place,
                        // so a tap opens the search screen to define it and the choice returns
                        // through onActivityResult. Any other tap opens a route to the favourite's
                        // Lat2/Lon2: a Tipo 5 favourite supplies its own start, while the others
                        // start from mLat/mLon and morada1 when known.
                        if (item.Id == 0 && item.Tipo < 3) {
                            // ocorreu um click em Casa ou Trabalho
                            Intent intent = new Intent().setClass(myContext, PesquisasActivity.class); intent.putExtra("tipo", item.Tipo);
                            if (mLat != 0 && mLon != 0) {
                                intent.putExtra("lat", mLat);
                                intent.putExtra("lon", mLon);
                            }
                            startActivityForResult(intent, SET_PLACE_LOCATION);
                        } else  {
                            Intent intent = new Intent().setClass(myContext, Route1Activity.class);
                            if(item.Tipo==5) {
                                intent.putExtra("tipo", 5);
                                intent.putExtra("lat1", item.Lat1);
                                intent.putExtra("lon1", item.Lon1);
                                intent.putExtra("morada1", item.getNome1());
                            }else{
                                intent.putExtra("tipo", 6);
                                if(mLat!=0 && mLon!=0){
                                    intent.putExtra("lat1",mLat);intent.putExtra("lon1",mLon);
                                }
                                if(!morada1.equals(""))
                                    intent.putExtra("morada1",morada1);
                            }

                            intent.putExtra("lat2", item.Lat2);
                            intent.putExtra("lon2", item.Lon2);
                            intent.putExtra("morada2", item.getNome());
                            startActivity(intent);
                        }
                    }
                });
                lstFav.setAdapter(adapter);
            }
            sql.close();
        } catch (Exception ex) {
            Log.d("Error: ", ex.getMessage());}
    }

    private void setFavorito(Favoritos item) {
        sql = new SqlData(myContext);
        // The favourite is stored locally first. Only when that succeeds and a local user record
        // with a token exists is it also sent to the server, tagged "UplFav" so onDestroy can
        // cancel it.
        boolean setFav=sql.newFavorito(item.Tipo, item.Nome1,item.Nome2,item.Lat1,item.Lon1,item.Lat2,item.Lon2);
        if (setFav) {
            User userLogged=sql.isUserLogged();
            if(userLogged!=null && userLogged.Token!=null) {
                StringRequest strRequest=Services.setNewFav(myContext,item,userLogged);
                AppSingleton.getInstance(this).addToRequestQueue(strRequest, "UplFav");
            }
            // Closed before getFavoritos, which opens its own SqlData into the same field.
            sql.close();
            getFavoritos();
        }else
            sql.close();
    }

    public void editaFav(Favoritos item) {
        sql = new SqlData(myContext);
        // The favourites list is rebuilt only when the stored row changed; a failed edit leaves
        // the screen as it was.
        boolean editFav=sql.editFavorito(item);
        if (editFav) {
            sql.close();
            getFavoritos();
        }else
            sql.close();
    }

    public void apagaFav(Favoritos item) {
        sql = new SqlData(myContext);
        // Deletes by Id and rebuilds the favourites list only on success.
        boolean delFav=sql.delFavorito(item.Id);
        if (delFav) {
            sql.close();
            getFavoritos();
        }else
            sql.close();
    }

    public void apagaPer(Percursos item) {
        sql = new SqlData(myContext);
        // Deletes the recent route by Id and reloads that list only on success.
        boolean delPer=sql.delPercursos(item.Id);
        if (delPer) {
            sql.close();
            getPercRecentes();
        }else
            sql.close();
    }

    public void changeFav(Favoritos item) {
        try {
            Intent intent = new Intent().setClass(myContext, PesquisasActivity.class);
            // The search screen gets the favourite prefilled: nome from Nome2, morada from Nome1
            // and the point from Lat2/Lon2. If its answer carries an id above 0, onActivityResult
            // treats it as an edit.
            intent.putExtra("id", item.Id);intent.putExtra("tipo", item.Tipo);intent.putExtra("nome", item.Nome2);
            intent.putExtra("morada", item.Nome1);intent.putExtra("lat", item.Lat2);intent.putExtra("lon", item.Lon2);
            startActivityForResult(intent, SET_PLACE_LOCATION);
        } catch (Exception ignored) {}
    }

    public void editaPer(Percursos item) {
    }

    private void setDestinoAction(int tipo) {
        try {
            // Opens the search screen for a result of the given type, handled under
            // SET_PLACE_LOCATION; any exception while starting is swallowed.
            Intent intent = new Intent().setClass(myContext, PesquisasActivity.class);
            intent.putExtra("tipo", tipo);
            startActivityForResult(intent, SET_PLACE_LOCATION);
        }catch(Exception ignored){}
    }

    private void marcaPartidaChegada(int tipo, boolean goRoute){
        // Clears every marker on the map, including the current-position pin, and redraws only the
        // start and destination. tipo picks the camera target at zoom 19: 1 the start, 2 or 0 the
        // destination, and any other value leaves the camera alone. A point with either coordinate
        // 0 is skipped, and mMap must already be set.
        mMap.clear();
        if(lat1!=0 && lon1!=0) {
            if(tipo==1) { //Partida
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat1, lon1), 19));
            }
            mMap.addMarker(new MarkerOptions().position(new LatLng(lat1, lon1)).title("Partida").snippet(morada1)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.saida)));
        }if(lat2!=0 && lon2!=0){
            if(tipo==2 || tipo==0) { //Chegada
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat2, lon2), 19));
            }
            mMap.addMarker(new MarkerOptions().position(new LatLng(lat2, lon2)).title("Chegada").snippet(morada2)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.chegada)));
        }
        // With both ends known and goRoute true, the route screen opens at once; the long-press
        // dialog passes true, while location updates and setUpMap pass false.
        if(lat1!=0 && lon1!=0 && lat2!=0 && lon2!=0 && goRoute){
            //Há partida e chegada
            goCalc();
        }
    }

    /**
     * Tagged "Alerts" so onDestroy can cancel it.
     */
    private void getAlerts(){
        try {
            StringRequest strRequest=Services.getAlerts(myContext,"");
            AppSingleton.getInstance(this).addToRequestQueue(strRequest,"Alerts");
        } catch (Exception ex) {
            Log.d("Error: ", ex.getMessage());
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    public void getAlertsResultList(List<Alert> resultList) {
        // Counts entries by TipoId (1 alerts, 2 news, 3 events), matching the tipoId values the
        // drawer sends to AlertsActivity. Example: TipoIds [1, 3, 3] give one alert, no news and
        // two events, so the alerts and events items show, news is hidden and the events button
        // appears. Other TipoId values are not counted.
        if(resultList.size()>0){
            int nAlertas=0,nNews=0,nEventos=0;
            for(Alert alt: resultList){
                if(alt.TipoId==1){
                    nAlertas++;
                }else if(alt.TipoId==2){
                    nNews++;
                }else if(alt.TipoId==3){
                    nEventos++;
                }
            }
            navigationView.getMenu().findItem(R.id.nav_alertas).setVisible(nAlertas!=0);
            navigationView.getMenu().findItem(R.id.nav_news).setVisible(nNews!=0);
            if(nEventos==0) {
                navigationView.getMenu().findItem(R.id.nav_eventos).setVisible(false);
            }else if (nEventos>0) {
                navigationView.getMenu().findItem(R.id.nav_eventos).setVisible(true);
                ibAlertas.setVisibility(View.VISIBLE);
                ibAlertas.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            Intent intent = new Intent().setClass(myContext, AlertsActivity.class);
                            intent.putExtra("tipoId", "3");
                            if (lat1 != 0 && lon1 != 0) {
                                intent.putExtra("lat", lat1);
                                intent.putExtra("lon", lon1);
                                intent.putExtra("morada", morada1);
                            }
                            startActivity(intent);
                        }catch (Exception ignored){}
                    }
                });
                // The events tooltip appears only while help is on and SqlData still allows it for
                // this button.
                if(showHelp)
                    checkHelpStatus(ibAlertas,Gravity.START, getString(R.string.Help_Main_BtEventos));
            }
        }else{
            // An empty list hides all three drawer items.
            navigationView.getMenu().findItem(R.id.nav_alertas).setVisible(false);
            navigationView.getMenu().findItem(R.id.nav_news).setVisible(false);
            navigationView.getMenu().findItem(R.id.nav_eventos).setVisible(false);
        }
    }

    private void goCalc(){
        // Passes both ends and their addresses, with no tipo extra.
        Intent intent = new Intent().setClass(myContext, Route1Activity.class);intent.putExtra("lat1",lat1);intent.putExtra("lon1",lon1);
        intent.putExtra("lat2",lat2);intent.putExtra("lon2",lon2);intent.putExtra("morada1",morada1);intent.putExtra("morada2",morada2);
        startActivity(intent);
    }

    /*
    ************************************************************
    ************************** Map *****************************
    ***********************************************************/

    private void setUpMapIfNeeded() {
        // getMapAsync answers through onMapReady; once mMap is set, later calls do nothing.
        if (mMap == null) {
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.map);
            if (mapFragment != null) {
                mapFragment.getMapAsync(this);
            }
        }
    }

    private void setUpMap() {
        // Starts updates if location and permission allow and wires the map buttons, then places
        // the camera: on the start point when lat1 is positive, else on a fixed default point at
        // zoom 11.
        startRequests();
        addMapButtons();
        if (lat1 > 0) {
            marcaPartidaChegada(1,false);
        }else {
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(38.694497, -9.216143), 11));
        }
    }

    private void addMapButtons() {
        //Google Map Mode Buttons
        btSV = findViewById(R.id.bt_streetview);
        // Street view opens on mLat/mLon, the last location update or tapped marker, when both are
        // non-zero, and always gets parentAct "MainAct".
        btSV.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    Intent intent = new Intent().setClass(myContext, StreetViewActivity.class);
                    if(mLat!=0 && mLon!=0){
                        intent.putExtra("lat1",mLat);intent.putExtra("lon1",mLon);
                    }
                    intent.putExtra("parentAct","MainAct");
                    startActivity(intent);
                } catch (Exception e) {
                }
            }
        });

        // Moves the camera to mLat/mLon without changing zoom. It does nothing while mLat is 0 or
        // negative, for example right after a map tap zeroes it in hideSVbutton.
        btMyLoc.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(mMap!=null && mLat>0) {
                    LatLng loc = new LatLng(mLat, mLon);
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(loc);
                    mMap.animateCamera(cameraUpdate);
                }
            }
        });

        btMMMap= findViewById(R.id.bt_modomapa_normal);
        btMMSat= findViewById(R.id.bt_modomapa_sat);
        // Each mode button acts only when the map is in the other mode, and then swaps the
        // background and text colours of both buttons; tapping the current mode changes nothing.
        btMMSat.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    if (mMap!= null && mMap.getMapType()== GoogleMap.MAP_TYPE_NORMAL) {
                        mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                        btMMSat.setBackgroundResource(R.drawable.botao_mapa_dir);
                        btMMSat.setTextColor(getResources().getColor(R.color.colorAccent));
                        btMMMap.setBackgroundResource(R.drawable.botao_mapa_esq_on);
                        btMMMap.setTextColor(getResources().getColor(R.color.colorPrimary));
                    }
                }catch (Exception ignored){}
            }
        });
        btMMMap.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                if (mMap!= null && mMap.getMapType()== GoogleMap.MAP_TYPE_SATELLITE) {
                    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    btMMSat.setBackgroundResource(R.drawable.botao_mapa_dir_on);
                    btMMSat.setTextColor(getResources().getColor(R.color.colorPrimary));
                    btMMMap.setBackgroundResource(R.drawable.botao_mapa_esq);
                    btMMMap.setTextColor(getResources().getColor(R.color.colorAccent));
                }
            }catch (Exception ignored){}
        }
        });

        // Keeps a receiver available for address look-ups started from the map.
        if (mResultReceiver == null) {
            mResultReceiver = new AddressResultReceiver(new Handler());
        }
    }

    private void startRequests() {
        // Does nothing unless device location is on and the fine permission is held; exceptions
        // while starting are swallowed.
        if (isLocationEnabled(myContext) && checkPermissions()) {
            try{
                mRequestingLocationUpdates = true;
                startLocationUpdates();
            }catch (Exception ignored){}
        }
    }

    /**
     * tipoTP picks the icon and title: 1 to 4 are the transport markers, -1 start, -2
     * destination, -3 current position.
     */
    public void addMarkers(double latitude,double longitude, int tipoTP, String mtNome){
        // Markers are drawn only once the map is ready; before that the call does nothing.
        if (mMap != null) {
            Marker mark = null;
            BitmapDescriptor bdIcone = BitmapDescriptorFactory.fromResource(R.drawable.mk_pedestrian);
            String mTitle="Pedonal";
            if (tipoTP == 1){
                bdIcone= BitmapDescriptorFactory.fromResource(R.drawable.busmarker);
                mTitle="Bus";
            } else if (tipoTP == 2){
                bdIcone= BitmapDescriptorFactory.fromResource(R.drawable.metromarker);
                mTitle="Metro";
            } else if (tipoTP == 3){
                bdIcone= BitmapDescriptorFactory.fromResource(R.drawable.comboiomarker);
                mTitle="Comboio";
            } else if (tipoTP == 4){
                bdIcone= BitmapDescriptorFactory.fromResource(R.drawable.narcomarker);
                mTitle="Barco";
            }else if (tipoTP == -1){
                bdIcone= BitmapDescriptorFactory.fromResource(R.drawable.saida);
                mTitle="Partida";
            }else if (tipoTP == -2){
                bdIcone= BitmapDescriptorFactory.fromResource(R.drawable.chegada);
                mTitle="Chegada";
            }else if (tipoTP == -3){
                // The previous current-position pin is removed first and the new one kept in
                // gpsMarker, so at most one such pin is on the map.
                if(gpsMarker!=null){
                    gpsMarker.remove();
                }
                bdIcone= BitmapDescriptorFactory.fromResource(R.drawable.pin);
                mTitle="Localização";
            }else {
                // Unknown types are not drawn
                tipoTP = 0;
            }
            if (tipoTP != 0) {
                LatLng loci = new LatLng(latitude, longitude);
                mark = mMap.addMarker(new MarkerOptions().position(loci).title(mTitle).snippet(mtNome).icon(bdIcone));
            }
            if(tipoTP==-3 && mark!=null){
                gpsMarker=mark;
            }
        }
    }

    private void initMap() {
        // Builds camera bounds from the corners of the box around start and destination. Example:
        // start (10.0, 20.0) and destination (12.0, 18.0) give corners (10.0, 18.0) and (12.0,
        // 20.0). A corner is included only when its latitude is above 0, and
        // LatLngBounds.Builder.build throws IllegalStateException when no point was included.
        double minLon = min(lon1, lon2);
        double maxLon = max(lon1, lon2);
        double minLat = min(lat1, lat2);
        double maxLat = max(lat1, lat2);

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        if (minLat > 0) {
            builder.include(new LatLng(minLat, minLon));
        }
        if (maxLat > 0) {
            builder.include(new LatLng(maxLat, maxLon));
        }

        LatLngBounds bounds = builder.build();
        // The whole display size is used as the map size, with 10 px padding.
        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;
        int padding = 10; // offset from edges of the map in pixels

        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding);
        mMap.animateCamera(cu);
    }

    public void hideSVbutton(){
        // Zeroing mLat/mLon means search and street view get no point until the next location
        // update or marker tap.
        mLat=0;mLon=0;
        btSV.setVisibility(View.GONE);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        if (mMap != null) {
            // Bottom padding from getPaddingH raises the map's visual centre, so camera moves land
            // in the upper part of the screen.
            mMap.setPadding(0, 0, 0, getPaddingH());
            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            mMap.setTrafficEnabled(false);
            mMap.setIndoorEnabled(true);
            mMap.setBuildingsEnabled(true);
            mMap.getUiSettings().setZoomControlsEnabled(false);
            mMap.getUiSettings().setMapToolbarEnabled(false);
            // setMyLocationEnabled needs the location permission, so the blue dot and the custom
            // btMyLoc button are enabled only when it is held; the built-in button is hidden in
            // favour of btMyLoc.
            if(checkPermissions()) {
                mMap.setMyLocationEnabled(true);
                mMap.getUiSettings().setMyLocationButtonEnabled(false);
                btMyLoc.setVisibility(View.VISIBLE);
            }
            mMap.setOnMapLongClickListener(this);
            mMap.setOnMapClickListener(this);
            mMap.setOnMarkerClickListener(this);
            // setUpMap runs only once the map exists, since it moves the camera and may draw
            // markers.
            setUpMap();
        }
    }

    private int getPaddingH() {
        int rst = 300;
        try {
            Display d = getWindowManager().getDefaultDisplay();
            Point p = new Point();
            d.getSize(p); // p is screen
            // Half the screen height minus 100 px; a 1920 px tall screen gives 860. The value 300
            // is kept if the display cannot be read.
            rst = p.y / 2 - (100);
        } catch (Exception ignored) {
        }
        return rst;
    }

    @Override
    public void onMapLongClick(LatLng latLng){
        // The pressed point is held in lat/lon until the dialog answer decides whether it becomes
        // the start or the destination; cancelling the dialog leaves both ends unchanged.
        lat=latLng.latitude;lon=latLng.longitude;

        AlertDialog.Builder builder = new AlertDialog.Builder(myContext,R.style.AlertDialogTheme);
        builder.setMessage(getString(R.string.QueDesejaMarcar))
                .setPositiveButton(getString(R.string.Chegada), dialogClickListener)
                .setNegativeButton(getString(R.string.Partida), dialogClickListener);
        builder.setCancelable(true);
        builder.show();
    }

    private DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Positive (Chegada) makes the point the destination, negative (Partida) the start.
            // Either way clickedPC becomes non-zero, so location updates stop moving the start,
            // and getAdress copies it into moradaPC so the returned address fills morada2 or
            // morada1. The map is redrawn with goRoute true, which opens the route screen when the
            // other end is already known.
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    lat2 = lat;lon2 = lon;clickedPC=2;
                    loc = new LatLng(lat2,lon2);
                    Location fakeLocation = new Location("gps");
                    fakeLocation.setLatitude((float)lat);fakeLocation.setLongitude((float)lon);
                    mAddressRequested = true;getAdress(fakeLocation);
                    marcaPartidaChegada(clickedPC,true);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    lat1 = lat;lon1 = lon;clickedPC=1;
                    loc = new LatLng(lat1,lon1);
                    Location startLocation = new Location("gps");
                    startLocation.setLatitude((float)lat);startLocation.setLongitude((float)lon);
                    mAddressRequested = true;getAdress(startLocation);
                    marcaPartidaChegada(clickedPC,true);
                    break;
            }
        }
    };

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Stores the tapped marker's point for street view and search. Returning false keeps the
        // map's default behaviour of centring on the marker and opening its info window.
        if (marker == null)
            return false;
        else {
            mLat = marker.getPosition().latitude;
            mLon = marker.getPosition().longitude;
        }
        btSV.setVisibility(View.VISIBLE);
        return false;

    }
    @Override
    public void onMapClick(LatLng latLng) {
        // Any plain map tap hides the street-view button again.
        hideSVbutton();
    }

    /*
    ************************************************************
    ************************ Location **************************
    ***********************************************************/

    private void getAdress(Location location) {
        // Starts the address service for a long-pressed point. moradaPC is set from clickedPC
        // before the service starts, so the result, delivered later to AddressResultReceiver,
        // fills morada2 for a destination and morada1 otherwise.
        Intent intent = new Intent(myContext, FetchAddressIntentService.class);
        if (mResultReceiver == null) {
            mResultReceiver = new AddressResultReceiver(new Handler());
        }
        intent.putExtra(Constants.RECEIVER, mResultReceiver);
        intent.putExtra(Constants.LOCATION_DATA_EXTRA, location);
        moradaPC = clickedPC;
        myContext.startService(intent);

    }

    private void createLocationRequest() {
        // Applies the interval, fastest interval and displacement constants with high-accuracy
        // priority, asking for the most precise locations available.
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setSmallestDisplacement(SMALLEST_DISPLACEMENT);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    private void createLocationCallback() {
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                // Each batch uses only its last location. That location becomes the current point
                // for search, street view and the position pin, and, while clickedPC is still 0,
                // also the start, with the camera on it at zoom 19.
                super.onLocationResult(locationResult);
                mCurrentLocation = locationResult.getLastLocation();
                lat=mCurrentLocation.getLatitude();lon=mCurrentLocation.getLongitude();
                mLat=lat;mLon=lon;
                mLastUpdateTime = DateFormat.getTimeInstance().format(new Date());
                addMarkers(lat,lon,-3,"");
                if(clickedPC==0){
                    lat1=lat;lon1=lon;
                    marcaPartidaChegada(1,false);
                }// Se não houver clique em nenhuma opção defino partida com a minha localização;
            }
        };
    }

    private void buildLocationSettingsRequest() {
        // Needs mLocationRequest, so createLocationRequest must run first, as it does in onCreate.
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        mLocationSettingsRequest = builder.build();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CHECK_SETTINGS) { // Check for  LocationSettingsResult responses
            switch (resultCode) {
                // Accepting the settings change re-arms the address look-up and restarts updates;
                // declining clears the flag so onResume does not try again.
                case Activity.RESULT_OK:
                    // User agreed to make required location settings changes; permission is checked in startRequests.
                    Log.i(TAG, "User agreed to make required location settings changes.");
                    mAddressRequested=true;//NEEDED TO CALL AUTOMATICALLY THE GETADRESS VIA onSuccess Listener
                    mRequestingLocationUpdates=true;startRequests();
                    break;
                case Activity.RESULT_CANCELED:
                    Log.i(TAG, "User chose not to make required location settings changes.");
                    mRequestingLocationUpdates = false;
                    break;
            }
        } else if (requestCode == SET_PLACE_LOCATION) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    // Missing extras read as 0 or empty strings, which the checks below treat as
                    // absent.
                    double Lat1 = bundle.getDouble("lat1", 0);
                    double Lon1 = bundle.getDouble("lon1", 0);
                    // This local morada1 hides the field of the same name, so a saved place does
                    // not change the start address.
                    String morada1 = bundle.getString("morada1", "");
                    String nome = bundle.getString("nome", "");
                    int Tipo = bundle.getInt("tipo", 0);
                    int Id = bundle.getInt("id", 0);
                    String nomeFav=bundle.getString("nomeFav","");

                    //Só se for casa ou trabalho
                    if(Lat1!=0 && Lon1!=0 && Tipo>0 && Tipo <3){
                        // Only a home (1) or work (2) place with non-zero coordinates is saved.
                        // The name falls back from nomeFav to nome to the address: with nomeFav
                        // "", nome "" and morada1 "Street 1", the favourite is named "Street 1".
                        if(nomeFav.equals(""))
                            if(nome.equals(""))
                                nomeFav=morada1;
                            else
                                nomeFav=nome;
                        // An id above 0 edits that stored favourite; otherwise a new one is added.
                        // Both pass the place's point as the last two constructor arguments, after
                        // two zeros.
                        if(Id>0){
                            // é uma edição
                            Favoritos favoritos=new Favoritos(Id,Tipo,morada1,nomeFav,0.0,0.0,Lat1,Lon1);
                            editaFav(favoritos);
                        }else{
                            //é um novo favorito do tipo 1 ou 2
                            Favoritos favoritos=new Favoritos(Id,Tipo,morada1,nomeFav,0.0,0.0,Lat1,Lon1);
                            setFavorito(favoritos);
                        }
                    }
                }
            }
        } else if (requestCode == RC_SIGN_IN) {
            // A successful result marks the user as new, which stores them locally and sends them
            // to the server. A null response means the flow was left with back; a network error
            // and any other error each get their own message.
            IdpResponse response = IdpResponse.fromResultIntent(data);
            if (resultCode == RESULT_OK) {
                userLoggedIn(true);return;
            } else {
                // Sign in failed
                if (response == null) {
                    // User pressed back button
                    showSnackbar(R.string.sign_in_cancelled,null);return;
                }
                if (response.getError() != null && response.getError().getErrorCode() == ErrorCodes.NO_NETWORK) {
                    showSnackbar(R.string.no_internet_connection,null);return;
                }
                showSnackbar(R.string.unknown_error,null);
                Log.e(TAG, "Sign-in error: ", response.getError());
            }
        }
    }

    private void updateCameraBearing(Location mLocation) {
        // Keeps the current zoom and tilt while moving the target to the location and turning the
        // map to its bearing; does nothing before the map is ready.
        if ( mMap == null) return;
        CameraPosition cPos = CameraPosition.builder(
                mMap.getCameraPosition()).target(new LatLng(mLocation.getLatitude(), mLocation.getLongitude())).bearing(mLocation.getBearing()).build();
        mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cPos));
    }

    /**
     * Checks device settings against mLocationSettingsRequest before subscribing. Without a
     * settings client or request nothing is checked and mRequestingLocationUpdates is cleared, so
     * onResume will not retry.
     */
    private void startLocationUpdates() {
        // Begin by checking if the device has the necessary location settings.
        if (mSettingsClient != null && mLocationSettingsRequest != null)
            mSettingsClient.checkLocationSettings(mLocationSettingsRequest)
                    .addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
                        @Override
                        public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                            nPermAsk++;
                            Log.i(TAG, "All location settings are satisfied.");
                            // Permission is checked again because requestLocationUpdates needs it.
                            // The callback runs on the calling thread's looper, which is the main
                            // thread here, and updateLocationUI then asks for an address when a
                            // location is already held.
                            if (ActivityCompat.checkSelfPermission(myContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                                return;
                            mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
                            updateLocationUI();
                        }
                    })
                    .addOnFailureListener(this, new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            // Settings failures arrive as ApiException, and the status code
                            // chooses between showing the system dialog and giving up.
                            int statusCode = ((ApiException) e).getStatusCode();
                            switch (statusCode) {
                                case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                    Log.i(TAG, "Location settings are not satisfied. Attempting to upgrade " + "location settings ");
                                    try {
                                        // The resolution dialog is shown only when no settings
                                        // check has finished yet; the user's answer comes back to
                                        // onActivityResult with REQUEST_CHECK_SETTINGS.
                                        if (nPermAsk == 0) {
                                            nPermAsk++;
                                            // Show the dialog by calling startResolutionForResult(), and check the
                                            // result in onActivityResult().
                                            ResolvableApiException rae = (ResolvableApiException) e;
                                            rae.startResolutionForResult(MainActivity.this, REQUEST_CHECK_SETTINGS);
                                        }
                                    } catch (IntentSender.SendIntentException sie) {
                                        Log.i(TAG, "PendingIntent unable to execute request.");
                                    }
                                    break;
                                // Settings that cannot be changed from here end with a toast and
                                // the updates flag cleared.
                                case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                    String errorMessage = "Location settings are inadequate, and cannot be " + "fixed here. Fix in Settings.";
                                    Log.e(TAG, errorMessage);
                                    Toast.makeText(MainActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                                    mRequestingLocationUpdates = false;
                            }
                            // Each failure raises the count, so later failures in this instance do
                            // not show the dialog again.
                            nPermAsk++;
                        }
                    });
        else
            mRequestingLocationUpdates = false;
    }

    private void updateUI() {
        updateLocationUI();
    }

    private void updateLocationUI() {
        // A look-up runs only when a location is held; mAddressRequested is set first because
        // getAddress starts the service only when it is true.
        if (mCurrentLocation != null) {
            mAddressRequested=true;//NEEDED TO CALL AUTOMATICALLY THE GETADRESS VIA onSuccess Listener
            getAddress();
        }
    }

    private void stopLocationUpdates() {
        if (!mRequestingLocationUpdates || mFusedLocationClient == null) {
            Log.d(TAG, "stopLocationUpdates: updates never requested, no-op.");
            return;
        }
        mFusedLocationClient.removeLocationUpdates(mLocationCallback).addOnCompleteListener(this, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                // The flag stays set, so onResume starts the updates again.
            }
        });
    }

    private void showSnackbar(int mainTextStringId, View.OnClickListener listener) {
        // Indefinite, so it stays until dismissed or replaced by another snackbar; with a null
        // listener the action button is hidden. Anchored to the navigation view with top gravity,
        // so it sits above that view.
        Snackbar snack = Snackbar.make(findViewById(R.id.navigation), getString(mainTextStringId), Snackbar.LENGTH_INDEFINITE).setAction(getString(android.R.string.ok), listener);
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) snack.getView().getLayoutParams();
        layoutParams.setAnchorId(R.id.navigation);
        layoutParams.anchorGravity = Gravity.TOP;
        layoutParams.gravity = Gravity.TOP;
        snack.getView().setLayoutParams(layoutParams);
        snack.show();
    }

    private boolean checkPermissions() {
        // Only fine location counts here, while getAddress also accepts coarse.
        return ActivityCompat.checkSelfPermission(myContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean isLocationEnabled(Context context) {
        // Reports the device-wide location switch, which is separate from this app's permission.
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return LocationManagerCompat.isLocationEnabled(lm);
    }

    private void requestLocationPermissions() {
        // Runs at most once per activity instance. The system prompt is shown only when the stored
        // record does not refuse the permission; when a rationale is due, a snackbar comes first
        // and its action makes the request. permRequested is set even when nothing was asked.
        if (permRequested)
            return;
        boolean shouldProvideRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION);
        if (locationPermGranted) {
            if (shouldProvideRationale) {
                Log.i(TAG, "Displaying permission rationale to provide additional context.");
                showSnackbar(R.string.permission_rationale, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSIONS_REQUEST_CODE);
                    }
                });
            } else {
                Log.i(TAG, "Requesting permission");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSIONS_REQUEST_CODE);
            }
        }
        permRequested = true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i(TAG, "onRequestPermissionResult");
        if (requestCode == REQUEST_PERMISSIONS_REQUEST_CODE) {
            // An empty result means the prompt was interrupted. A grant starts the address look-up
            // and updates at once and is stored as 1. A refusal is stored as 0, which makes
            // getPermissions return false on the next creation, so no new prompt is shown.
            if (grantResults.length <= 0) {
                Log.i(TAG, "User interaction was cancelled.");
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mAddressRequested = true;getAddress();mRequestingLocationUpdates = true;
                startLocationUpdates();
                gravaPermissionResult(permissions, 1);
            } else {
                gravaPermissionResult(permissions, 0);
            }
            permRequested = true;
        }
    }
    /*
    ************************************************************
    ****************** Location Old Service ********************
    ***********************************************************/
    private boolean getPermissions(String Permission) {
        // With no stored record the permission counts as allowed; otherwise the stored answer is
        // returned.
        boolean hPerm = true;
        sql = new SqlData(myContext);
        if (sql.existPermission(Permission)) {
            hPerm = sql.havePermission(Permission);
        }
        sql.close();
        return hPerm;
    }

    private void gravaPermissionResult(String[] permissions, int grant) {
        sql = new SqlData(myContext);
        // The result is saved only when getPermissions reports false for these permissions and
        // this grant value.
        boolean permission = sql.getPermissions(permissions, grant); //Here to see is the permission was already granted
        if (!permission) sql.savePermissions(permissions, grant);
        sql.close();
    }
    /*
    ************************************************************
    **************************** Map ***************************
    ***********************************************************/
    public void btImageModoClicked(View view) {
        // The start point goes along as lat/lon/morada when known. Each transport button adds its
        // own codOp and tipo pair, and a view not listed here starts nothing.
        Intent intent = new Intent().setClass(myContext, HorariosActivity.class);
        if (lat1 != 0 && lon1 != 0) {
            intent.putExtra("lat", lat1);
            intent.putExtra("lon", lon1);
            intent.putExtra("morada", morada1);
        }
        if (view.getId() == R.id.bt_Autocarros) {
            intent.putExtra("codOp", -1);intent.putExtra("tipo", 1);
            startActivity(intent);
        } else if (view.getId() == R.id.bt_Electricos) {
            intent.putExtra("codOp", 1);intent.putExtra("tipo", 2);
            startActivity(intent);
        } else if (view.getId() == R.id.bt_Comboios) {
            intent.putExtra("codOp", -3);intent.putExtra("tipo", 0);
            startActivity(intent);
        } else if (view.getId() == R.id.bt_Metro) {
            intent.putExtra("codOp", -2);intent.putExtra("tipo", 0);
            startActivity(intent);
        } else if (view.getId() == R.id.bt_Barcos) {
            intent.putExtra("codOp", -4);intent.putExtra("tipo", 0);
            startActivity(intent);
        } else if (view.getId() == R.id.bt_Aeroportos) {
            intent.putExtra("codOp", 99);intent.putExtra("tipo", 0);
            startActivity(intent);
        }
    }
    /*
    ************************************************************
    ***************************NavLayout************************
    ***********************************************************/
    public void NavGo(View vt){
        // The routes button is the current screen and does nothing. HorariosActivity receives
        // lat/lon/morada, while StopsActivity and TarifariosActivity receive lat1/lon1/morada1, so
        // the key names differ by screen.
        if (vt.getId() == R.id.btNavPercursos){
        }else if(vt.getId() == R.id.btNavHorarios) {
            Intent intent = new Intent().setClass(myContext, HorariosActivity.class);
            if (lat1 != 0 && lon1 != 0) {
                intent.putExtra("lat", lat1);
                intent.putExtra("lon", lon1);
                intent.putExtra("morada", morada1);
            }
            startActivity(intent);
        }else if(vt.getId() == R.id.btNavParagens) {
            Intent intent = new Intent().setClass(myContext, StopsActivity.class);
            if (lat1 != 0 && lon1 != 0) {
                intent.putExtra("lat1", lat1);
                intent.putExtra("lon1", lon1);
                intent.putExtra("morada1", morada1);
            }
            startActivity(intent);
        }else if(vt.getId() == R.id.btNavInfo) {
            Intent intent = new Intent().setClass(myContext, TarifariosActivity.class);
            if (lat1 != 0 && lon1 != 0) {
                intent.putExtra("lat1", lat1);
                intent.putExtra("lon1", lon1);
                intent.putExtra("morada1", morada1);
            }
            startActivity(intent);
        }
    }
    /*
    ************************************************************
    ************* Get adress - Permissions Related *************
    ***********************************************************/
    @SuppressLint("MissingPermission")
    private void getAddress() {
        // Needs fine or coarse permission. getLastLocation answers asynchronously and gives null
        // when no location is cached; otherwise the point is stored and, if a geocoder exists, may
        // be sent for look-up.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if(mFusedLocationClient != null && mFusedLocationClient.getLastLocation() != null) {
            mFusedLocationClient.getLastLocation().addOnSuccessListener(this, new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    if (location == null) {
                        Log.w(TAG, "onSuccess:null");
                        return;
                    }
                    mLastLocation=location;
                    lat=location.getLatitude();lon=location.getLongitude();
                    if (!Geocoder.isPresent()) {
                        Log.w(TAG, getString(R.string.no_geocoder_available));
                        return;
                    }
                    // The flag gates the service so repeated calls do not each start a look-up;
                    // AddressResultReceiver clears it after a result.
                    if (mAddressRequested) {
                        startIntentService();
                    }
                }
            })
                    .addOnFailureListener(this, new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Log.w(TAG, "getLastLocation:onFailure", e);
                        }
                    });

        }
    }

    private void startIntentService() {
        try {
            Intent intent = new Intent(this, FetchAddressIntentService.class);
            if (mResultReceiver == null) {
                mResultReceiver = new AddressResultReceiver(new Handler());
            }
            intent.putExtra(Constants.RECEIVER, mResultReceiver);
            intent.putExtra(Constants.LOCATION_DATA_EXTRA, mLastLocation);
            // The last-known position is always treated as the start, so its address goes to
            // morada1 whatever clickedPC holds.
            moradaPC = 1;
            startService(intent);
        } catch (Exception ignored) {}
    }

    /**
     * Receives the address service result on the handler's thread. The result code is not checked;
     * the text is shown through displayAddressOutput, and mAddressRequested is cleared so
     * getAddress skips the look-up until the flag is set again.
     */
    class AddressResultReceiver extends ResultReceiver {
        AddressResultReceiver(Handler handler) {
            super(handler);
        }
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            mAddressOutput = resultData.getString(Constants.RESULT_DATA_KEY);
            displayAddressOutput();
            mAddressRequested = false;
        }
    }

    protected void displayAddressOutput() {
        // The address (morada2 after a long-pressed destination, else morada1) keeps its previous
        // value when the service-not-available text comes back. The literal "null" becomes the
        // generic address text. Line breaks become spaces, e.g. "line A\nline B" gives "line A line B".
        if(!mAddressOutput.equals(getString(R.string.service_not_available))){
            String morada;
            if (!mAddressOutput.equals("null")) //Temporary Fix
                morada=mAddressOutput.replaceAll("\n"," ");
            else
                morada=myContext.getText(R.string.address_found).toString();
            if(moradaPC==2) morada2=morada; else morada1=morada;
        }
    }
    /*
     **********************************************************
     ********************Left Side Navigation********************
     * ********************************************************/
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Each drawer item opens its screen and passes the start point when known. The drawer is
        // closed afterwards, and true is returned so the item shows as selected; the
        // AlertsActivity items send tipoId as a string, unlike the int tipo extras elsewhere.
        int id = item.getItemId();
        if (id == R.id.nav_logout) {
            userLogout();
        } else if (id == R.id.nav_perc_recentes) {
            Intent intent = new Intent().setClass(myContext, GerirFavoritosActivity.class);
            intent.putExtra("tipo", 4);
            startActivity(intent);
        } else if (id == R.id.nav_favoritos) {
            Intent intent = new Intent().setClass(myContext, GerirFavoritosActivity.class);
            intent.putExtra("tipo", 3);
            if (lat1 != 0 && lon1 != 0) {
                intent.putExtra("lat", lat1);
                intent.putExtra("lon", lon1);
                intent.putExtra("morada", morada1);
            }
            startActivity(intent);
        } else if (id == R.id.nav_eventos) {
            Intent intent = new Intent().setClass(myContext, AlertsActivity.class);
            intent.putExtra("tipoId", "3");
            if (lat1 != 0 && lon1 != 0) {
                intent.putExtra("lat", lat1);
                intent.putExtra("lon", lon1);
                intent.putExtra("morada", morada1);
            }
            startActivity(intent);
        } else if (id == R.id.nav_alertas) {
            Intent intent = new Intent().setClass(myContext, AlertsActivity.class);
            intent.putExtra("tipoId", "1");
            if (lat1 != 0 && lon1 != 0) {
                intent.putExtra("lat", lat1);
                intent.putExtra("lon", lon1);
                intent.putExtra("morada", morada1);
            }
            startActivity(intent);
        } else if (id == R.id.nav_news) {
            Intent intent = new Intent().setClass(myContext, AlertsActivity.class);
            intent.putExtra("tipoId", "2");
            if (lat1 != 0 && lon1 != 0) {
                intent.putExtra("lat", lat1);
                intent.putExtra("lon", lon1);
                intent.putExtra("morada", morada1);
            }
            startActivity(intent);
        } else if (id == R.id.nav_feedback) {
            // Feedback opens an email draft addressed to the contact address held in string
            // resources.
            String Recipient = getResources().getString(R.string.email_contacto);
            String mailSubject = "Feedback Lisboa Viagem";
            composeEmail(new String[]{Recipient}, mailSubject);
        } else if (id == R.id.nav_terms) {
            // The terms page opens in whatever app handles ACTION_VIEW for that web address.
            final String url = "https://www.terms-site.example/Default.aspx?tabid=255";
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
        } else if (id == R.id.nav_about) {
            Intent intent = new Intent().setClass(myContext, AboutActivity.class);
            startActivity(intent);
        }
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    private void composeEmail(String[] addresses, String subject) {
        // ACTION_SENDTO with a mailto: URI limits handlers to email apps; when none is installed,
        // resolveActivity returns null and nothing happens, which avoids
        // ActivityNotFoundException.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:")); // only email apps should handle this
        intent.putExtra(Intent.EXTRA_EMAIL, addresses);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }
    /*
    ************************************************************
    ************************** FireBase ************************
    ***********************************************************/

    private boolean isUserLogged(){
        // Besides giving the answer, fills the drawer header and menu through userLoggedIn(false)
        // when a user is signed in.
        boolean userReturn=false;
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) {
            // User is signed in
            userLoggedIn(false);
            userReturn=true;
        }
        return userReturn;
    }

    // FIREBASE, CHECK LOGIN STATE OVERRIDES/CALLBACKS
    private void callFBlogin() {
        //Se Logado navegar pela aplicação
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        // A signed-in user gets nothing here. Otherwise a consent dialog is shown; only Agree
        // launches the sign-in screen with three sign-in providers, and Disagree just closes the
        // dialog.
        if (user != null) {
            // User is signed in
        } else {
            // No user is signed in -> go to FB sign in screen
            LayoutInflater layoutInflaterAndroid = LayoutInflater.from(myContext);
            View mView = layoutInflaterAndroid.inflate(R.layout.login_header_dialog, null);
            AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(this,R.style.LoginDialogTheme);
            alertDialogBuilderUserInput.setView(mView);

            alertDialogBuilderUserInput.setPositiveButton(getString(R.string.Agree), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogBox, int id) {
                    List<AuthUI.IdpConfig> providers = Arrays.asList(new AuthUI.IdpConfig.EmailBuilder().build(), new AuthUI.IdpConfig.GoogleBuilder().build(), new AuthUI.IdpConfig.FacebookBuilder().build());
                    signInLauncher.launch(
                            AuthUI.getInstance()
                                    .createSignInIntentBuilder()
                                    .setAvailableProviders(providers)
                                    .setTheme(R.style.BlueTheme)
                                    .setLogo(R.drawable.logo_big_splash)
                                    .setIsSmartLockEnabled(true)
                                    .build());
                }
            });
            alertDialogBuilderUserInput.setNegativeButton(getString(R.string.Disagree), null);
            alertDialogBuilderUserInput.show();
        }
    }

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity is started; results go to onSignInResult.
     */
    private final ActivityResultLauncher<Intent> signInLauncher = registerForActivityResult(
            new FirebaseAuthUIActivityResultContract(),
            new ActivityResultCallback<FirebaseAuthUIAuthenticationResult>() {
                @Override
                public void onActivityResult(FirebaseAuthUIAuthenticationResult result) {
                    MainActivity.this.onSignInResult(result);
                }
            });

    private void onSignInResult(FirebaseAuthUIAuthenticationResult result) {
        IdpResponse response = result.getIdpResponse();
        // Only a successful result with a response updates the user, and isNewUser decides whether
        // the user is stored and sent to the server. Failures are ignored here.
        if (result.getResultCode() == RESULT_OK) {
            if (response != null) {
                userLoggedIn(response.isNewUser());
            }
        }
    }

    private void userLoggedIn(boolean newUser){
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // A new user is saved locally and sent to the server; a returning user is sent only when
        // no local record holds a token. The header shows the display name, else a name found by
        // email in local data. If no user is signed in, the first getter throws and the catch
        // leaves the screen unchanged.
        try {
            String name=user.getDisplayName();
            String uid=user.getUid();
            String email=user.getEmail();
            if(newUser){
                SqlData sql=new SqlData(myContext);
                sql.newUser(name,  email, uid);
                sql.close();
                sendUser2Server(name,email,uid);
            }else{
                SqlData sql=new SqlData(myContext);
                if(!sql.userWithToken())
                    sendUser2Server(name,email,uid);
                sql.close();
            }
            if (name!=null) {
                tvNavH.setText(name);
            }else if(email!=null){
                SqlData sql=new SqlData(myContext);
                String uName=sql.getUserNameByEmail(email);
                sql.close();
                tvNavH.setText(uName);
            }
            if (user.getPhotoUrl()!=null) {
                ImageView imageView = headerview.findViewById(R.id.ivNavUserFoto);
                GlideApp.with(this).load(user.getPhotoUrl()).into(imageView);
            }
            navigationView.getMenu().findItem(R.id.nav_logout).setVisible(true);
        } catch (Exception ignored) { }
    }

    private void sendUser2Server(String name, String email, String uid){
        StringRequest strRequest = Services.setNewUser(myContext, name, email, uid);
        // Tagged "newUser" so onDestroy can cancel it.
        AppSingleton.getInstance(this).addToRequestQueue(strRequest,"newUser");
    }
    private void userLogout(){
        // Once sign-out completes, the header photo and text are reset and the logout item is
        // hidden.
        AuthUI.getInstance()
                .signOut(this)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        // user is now signed out
                        ImageView imageView = headerview.findViewById(R.id.ivNavUserFoto);
                        imageView.setImageResource(R.drawable.user);
                        tvNavH.setText(getText(R.string.registar_entrar));
                        navigationView.getMenu().findItem(R.id.nav_logout).setVisible(false);
                    }
                });
    }
}
