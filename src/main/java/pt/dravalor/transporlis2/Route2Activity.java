/*
 * Shows one computed public-transport route on a map and guides the user through it section by
 * section. onCreate reads the route JSON and trip parameters from the Intent extras and wires the
 * buttons. When the map fragment is ready, setUpMap builds the location clients, starts location
 * updates and the fence receiver, and calls buildOutput. buildOutput fills the summary and list,
 * encodes the route into the rota and rota_pnts strings that addRoute and addStops parse back into
 * polylines and markers, and registers one Awareness fence per section. Location updates move the
 * position marker, and fence broadcasts to RouteFenceReceiver either advance the shown step or
 * offer a recalculation. A recalculation, like a changed date or time, restarts Route1Activity and
 * finishes this screen.
 */
package pt.dravalor.transporlis2;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.awareness.Awareness;
import com.google.android.gms.awareness.fence.AwarenessFence;
import com.google.android.gms.awareness.fence.FenceState;
import com.google.android.gms.awareness.fence.FenceUpdateRequest;
import com.google.android.gms.awareness.fence.LocationFence;
import com.google.android.gms.awareness.fence.TimeFence;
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
import com.google.android.gms.maps.UiSettings;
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
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class Route2Activity extends AppCompatActivity implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener,GoogleMap.OnMapClickListener {

    private static final String TAG = "Route2Activity";
    private GoogleMap mMap;
    BottomSheetBehavior behavior;
    /**
     * Route parsed from the "rte_json" extra, replaced by the saved copy when the activity is
     * recreated; when null, setUpMap only frames the start and end points through initMap.
     */
    Routes rte;

    /**
     * Position of the last tapped marker, handed to Street View; both zero means no marker is
     * selected, which hideSVbutton restores.
     */
    double mLat = 0, mLon = 0;
    /**
     * Start point of the trip; a zero latitude or longitude is treated as unset by the marker,
     * favourite and framing checks.
     */
    double lat1 = 0, lon1 = 0;
    String morada1 = "", coords1 = "";
    double lat2 = 0, lon2 = 0;
    int alt = -1;
    String morada2 = "", coords2 = "";
    /**
     * Mode string carried unchanged into favourites, the local database and every recalculation
     * Intent; "1111" is used when the extra is missing.
     */
    String modosABCM = "1111";
    String ops = "";
    /**
     * Comes from the extras and picks the tab selected at start; want2Recalc forwards this value,
     * while the date panel's Done button sends the tab selected at that moment instead.
     */
    boolean isDepartureTime = true;
    int tipoPercurso = 64;
    /**
     * The activity itself, kept as a Context so that anonymous listeners can reach it without
     * qualifying this.
     */
    Context myContext= this;
    /**
     * Start and end coordinates read back by addStops from the leading brace block of rota_pnts.
     */
    LatLng gpPartida= null;
    LatLng gpChegada= null;
    /**
     * Set to 15 by showStep when a single section is shown.
     */
    int mapZoom=7;
    /**
     * Latest position from the location callback, also used by the map-point dialog; fabGO treats
     * a latitude above zero as having a fix.
     */
    double lat=0, lon=0;
    LatLng loc;

    ImageButton btAdd2Fav, btShare;
    Button bt_ini_itin;

    /**
     * Route sections in travel order, null until buildOutput runs; element i is shown as step i+1.
     */
    ArrayList<RouteSection> rts_col = null;

    RecyclerView lstRouteSec;
    private RoutePercursoAdapter mAdapter;

    /**
     * Which end the last address lookup belongs to: 1 for the start, 2 for the arrival.
     * displayAddressOutput uses it to choose the field to overwrite, and marcaPartidaChegada uses
     * it to choose where to zoom.
     */
    int clickedPC = 0;
    /**
     * Step currently shown: 0 is the overview with every section listed, and 1 to rts_col.size()
     * show a single section.
     */
    int step =0;
    TextView tvStep;
    private FloatingActionButton fabGO;
    ImageButton bt_prev, bt_next;
    ImageButton btSV;
    ProgressBar progressBar;
    // timepicker
    private int mHour, mMinute, mYear, mMonth, mDay;
    /**
     * Use the same "dd-MM-yyyy" and "HH:mm" shapes as dataP and horaP, so panel text and route
     * values can be compared as plain strings.
     */
    private SimpleDateFormat dateformat, timeformat;
    TextView tvData, tvHora, tvAlertaDataPassada;
    /**
     * Date and time the route was requested for, as "dd-MM-yyyy" and "HH:mm"; both null mean the
     * route was computed for the present moment.
     */
    String dataP, horaP;
    ImageButton ibData, ibHora;
    /**
     * Scratch calendar, reset to the current instant by each method that uses it.
     */
    private Calendar cal;
    private ConstraintLayout painel_data_hora;
    Button btAltDataHoraDone,btChgHPart;
    private Button btMMMap,btMMSat;

    private ConstraintLayout pnSeparador;

    /**
     * Provides access to the Fused Location Provider API.
     */
    private FusedLocationProviderClient mFusedLocationClient;

    /**
     * Provides access to the Location Settings API.
     */
    private SettingsClient mSettingsClient;

    /**
     * Represents a geographical location.
     */
    private android.location.Location mCurrentLocation;

    /**
     * Stores the types of location services the client is interested in using. Used for checking
     * settings to determine if the device has optimal location settings.
     */
    private LocationRequest mLocationRequest;

    /**
     * Time when the location was updated represented as a String.
     */
    private String mLastUpdateTime;

    /**
     * The BroadcastReceiver that receives the fence state broadcasts.
     */

    private RouteFenceReceiver mFenceReceiver;

    /**
     * Receives the location updates from the FusedLocationProviderApi.
     */
    private LocationCallback mLocationCallback;

    /**
     * Stores parameters for requests to the FusedLocationProviderApi.
     */
    private LocationSettingsRequest mLocationSettingsRequest;

    /**
     * Tracks the status of the location updates request.
     */
    private Boolean mRequestingLocationUpdates;
    /**
     * Passed to createLocationRequest: a 10 s wish interval, a 5 s floor, and no update for moves
     * shorter than 10 m.
     */
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10000;   // 10 secs
    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 5000; // 5 secs
    private static final float SMALLEST_DISPLACEMENT = 10.0f; // Meters.
    /**
     * Matched in onRequestPermissionsResult to recognise the location permission request.
     */
    private static final int REQUEST_PERMISSIONS_REQUEST_CODE = 34;
    /**
     * Matched in onActivityResult when the settings dialog opened by startResolutionForResult
     * returns.
     */
    private static final int REQUEST_CHECK_SETTINGS = 1;
    /**
     * Bundle keys shared by onSaveInstanceState, updateValuesFromBundle and
     * onRestoreInstanceState; changing one breaks the restore of that value.
     */
    private static final String KEY_REQUESTING_LOCATION_UPDATES = "requesting-location-updates";
    private static final String KEY_LOCATION = "location";
    private static final String KEY_LAST_UPDATED_TIME_STRING = "last-updated-time-string";

    /**
     * Address text written by AddressResultReceiver just before displayAddressOutput copies it
     * into morada1 or morada2.
     */
    protected String mAddressOutput;
    private AddressResultReceiver mResultReceiver;
    /**
     * Set to true before each getAdress call and back to false when AddressResultReceiver gets the
     * answer.
     */
    protected boolean mAddressRequested = false;

    /**
     * Route geometry as text: an optional "{lon;lat;lon;lat}" extent block, then one "{...}" block
     * per section holding "[<operator>lon lat;lon lat;...]" polylines, which addRoute parses.
     */
    StringBuilder rota = null;
    /**
     * Stops as text: "{lon1;lat1;lon2;lat2}" for the trip ends, then one
     * "[lon§lat§operator§description]" entry per section, which addStops parses.
     */
    StringBuilder rota_pnts = null;
    /**
     * Filled by addRoute from the first brace block of rota and read as lon,lat of the south-west
     * corner followed by lon,lat of the north-east corner.
     */
    double bbox[];
    /**
     * Keys of every fence handed to the Awareness service by registaFence; unregisterFence drops
     * single keys and unregisterFences clears the whole list.
     */
    List<String> FencesKey;

    /**
     * Prefix of the fences for step 2 onward; the receiver reads the step with substring(9), which
     * is the length of this text.
     */
    private final String FENCE_KEY = "fence_key";
    /**
     * The receiver reads the step after this prefix with substring(25), which is the length of
     * this text. Changing the text means changing that offset too.
     */
    private final String EXIT_FENCE_AFTER_TIME_KEY = "exit_fence_after_time_key";
    /**
     * Broadcast created in startRequests and attached to every fence, so each fence change reaches
     * RouteFenceReceiver through the action string the receiver filters on.
     */
    private PendingIntent mPendingIntent;

    // marcador da localização atual
    private Marker gpsMarker=null;

    /**
     * True once GO is pressed within 600 m of the first section's start; while set, each location
     * update turns the camera to the travel direction. showStep(0) clears it.
     */
    private boolean inRoute=false;
    /**
     * Forwarded unchanged to Route1Activity on recalculation.
     */
    boolean realTimeCalc=false;

    /**
     * Help preference read once in onCreate; it gates the tooltip chain and the GO tooltip in
     * drawRoute.
     */
    private boolean showHelp = false;

    /**
     * Percent position of the guideline50 guideline, read in onCreate.
     */
    float guideP;
    //TabLayout
    TabLayout tabs;

    // negativo: ponto clicado passa a partida; positivo: passa a chegada
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Both branches send the same point to getAdress; clickedPC must be set first because
            // it tells displayAddressOutput which address the reply replaces. marcaPartidaChegada
            // is called with isClear true, so route lines and stop markers already on the map are
            // removed along with the old end markers.
            if (which == DialogInterface.BUTTON_NEGATIVE) {
                lat1 = lat;
                lon1 = lon;
                clickedPC = 1;
                loc = new LatLng(lat1, lon1);
                android.location.Location location = new android.location.Location("gps");
                location.setLatitude((float) lat);
                location.setLongitude((float) lon);
                mAddressRequested = true;
                getAdress(location);
                marcaPartidaChegada(clickedPC, true, true);
            } else if (which == DialogInterface.BUTTON_POSITIVE) {
                lat2 = lat;
                lon2 = lon;
                clickedPC = 2;
                loc = new LatLng(lat2, lon2);
                android.location.Location location = new android.location.Location("gps");
                location.setLatitude((float) lat);
                location.setLongitude((float) lon);
                mAddressRequested = true;
                getAdress(location);
                marcaPartidaChegada(clickedPC, true, true);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_route2);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // GO button: keeps the screen on and opens the step panel at step 1 whenever the route has
        // sections; guidance with camera following and location updates starts only when the user
        // is near the first start point.
        fabGO = findViewById(R.id.fabGO);
        fabGO.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rts_col != null) {
                    if (rts_col.size()>0) {

                        // manter ecran ligado
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                        LatLng gp=rts_col.get(0).getStartPoint();
                        float distancia = 0;
                        // A latitude above zero stands for having a fix. With lat still 0,
                        // distancia stays 0 and the 600 m test below passes, so guidance turns on
                        // without a position.
                        if (lat>0) {
                            android.location.Location current= new android.location.Location("");
                            current.setLatitude(lat);
                            current.setLongitude(lon);
                            android.location.Location firstStart= new android.location.Location("");
                            firstStart.setLatitude(gp.latitude);
                            firstStart.setLongitude(gp.longitude);
                            // distanceTo returns metres; for example, a fix 800 m away leaves
                            // inRoute false, yet step 1 is still shown.
                            distancia = current.distanceTo(firstStart);

                        }

                        if (distancia < 600) {
                            inRoute = true;

                            // Updates restart only if they were requested before and the fine
                            // location permission is still granted.
                            if (mRequestingLocationUpdates && checkPermissions()) {
                                startLocationUpdates();
                            }
                        }

                        pnSeparador.setVisibility(View.VISIBLE);
                        showStep(1);
                    }
                }
            }
        });

        // Draws the GO label at 40 px in the given colour into a bitmap, so the floating button
        // shows text instead of an icon.
        Bitmap bitmap = textAsBitmap(myContext.getString(R.string.GO), 40, ContextCompat.getColor(myContext, R.color.dark_grey_blue));
        fabGO.setImageBitmap(bitmap);

        // obter os dados originais que criaram a rota
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            try {
                // Any exception thrown here, such as one from malformed JSON, is swallowed, so
                // every field read after the failing line keeps its initial value.
                rte = new Gson().fromJson(intent.getStringExtra("rte_json"), Routes.class);

                lat1 = extras.getDouble("lat1", 0);
                lon1 = extras.getDouble("lon1", 0);
                // coords1 and coords2 hold the point as "[lat,lon]" text built from the doubles
                // just read.
                coords1 = "[" + String.valueOf(lat1) + "," + String.valueOf(lon1) + "]";
                morada1 = extras.getString("morada1", "");

                lat2 = extras.getDouble("lat2", 0);
                lon2 = extras.getDouble("lon2", 0);
                coords2 = "[" + String.valueOf(lat2) + "," + String.valueOf(lon2) + "]";
                morada2 = extras.getString("morada2", "");

                modosABCM = extras.getString("modosABCM", "1111");
                ops = extras.getString("ops", "");
                isDepartureTime = extras.getBoolean("isDepartureTime", true);
                tipoPercurso = extras.getInt("tipoPercurso", 64);
                // The missing-extra default here is true, while the field itself starts as false.
                realTimeCalc = extras.getBoolean("realTimeCalc", true);
                // Absent extras leave dataP and horaP null, which later code reads as a route for
                // now.
                dataP = extras.getString("dataP");
                horaP = extras.getString("horaP");
            } catch (Exception e) {
            }

        }

        pnSeparador = findViewById(R.id.painel_separador);
        pnSeparador.setVisibility(View.GONE);
        tvStep = findViewById(R.id.tv_routestep);

        // Starts false; updateValuesFromBundle may set it back to the saved value on recreation.
        mRequestingLocationUpdates = false;
        mLastUpdateTime = "";
        // Update values using data stored in the Bundle.
        updateValuesFromBundle(savedInstanceState);

        Guideline guideline = findViewById(R.id.guideline50);
        ConstraintLayout.LayoutParams params= (ConstraintLayout.LayoutParams) guideline.getLayoutParams();
        // The guide percent is stored at creation.
        guideP = params.guidePercent;


        // --------------------initMap-------------------------
        setUpMapIfNeeded();
        progressBar = findViewById(R.id.pbar);

        // Stepping back from step 1 goes to showStep(0), which brings back the overview of every
        // section.
        bt_prev = findViewById(R.id.ib_prev_step);
        bt_prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rts_col != null) {
                    if (rts_col.size()>0) {
                        showStep(step - 1);
                    }
                }
            }
        });

        // showStep ignores a number larger than the section count, so pressing next on the last
        // step changes nothing.
        bt_next = findViewById(R.id.ib_next_step);
        bt_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rts_col != null) {
                    if (rts_col.size()>0) {
                        showStep(step + 1);
                    }
                }
            }
        });

        // Opens Street View at the last tapped marker; without a tapped marker no coordinates are
        // sent and StreetViewActivity receives none.
        btSV = findViewById(R.id.bt_streetview);
        btSV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent1= new Intent().setClass(myContext, StreetViewActivity.class);
                    if ((mLat!=0) && (mLon!=0)) {
                        intent1.putExtra("lat1", mLat);
                        intent1.putExtra("lon1", mLon);
                    }
                    startActivity(intent1);
                } catch (Exception e) {}

            }
        });

        // Toggles the route as a favourite: the Percursos built here carries short names, and the
        // star image follows the result of the delete or the insert. When the database call fails,
        // the star stays as it was.
        btAdd2Fav = findViewById(R.id.ibAdd2Favoritos);
        btAdd2Fav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rts_col != null) {
                    if (rts_col.size()>0) {
                        Boolean done = true;
                        // percursos
                        Percursos percurso = new Percursos(0,
                                getShortString(morada1, 0),
                                getShortString(morada2,0),
                                lat1,
                                lon1,
                                lat2,
                                lon2,
                                modosABCM,
                                tipoPercurso,
                                ops,
                                isDepartureTime);

                        // verificar se o percurso já existe
                        boolean exists = isPerFavorito(percurso.Nome1, percurso.Nome2, percurso.Lat1, percurso.Lon1, percurso.Lat2, percurso.Lon2);
                        // Existence is checked on the short names plus all four coordinates, the
                        // same key used for deletion.
                        if (exists) {
                            done = delPerFromFavorito(percurso.Nome1, percurso.Nome2, percurso.Lat1, percurso.Lon1, percurso.Lat2, percurso.Lon2);
                            if (done)
                                btAdd2Fav.setImageResource(R.drawable.white_star);
                        } else {
                            done = add2Favorito(percurso);
                            if (done)
                                btAdd2Fav.setImageResource(R.drawable.yellow_star);
                        }
                    }
                }
            }
        });

        // Each map-type button acts only when the map is in the other type, so a second tap on the
        // active button does nothing; the two backgrounds and text colours swap each time.
        btMMMap = findViewById(R.id.bt_modomapa_normal);
        btMMSat = findViewById(R.id.bt_modomapa_sat);
        btMMSat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (mMap != null) {
                        if (mMap.getMapType() == GoogleMap.MAP_TYPE_NORMAL) {
                            mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                            btMMSat.setBackgroundResource(R.drawable.botao_mapa_dir);
                            btMMSat.setTextColor(getResources().getColor(R.color.colorAccent));
                            btMMMap.setBackgroundResource(R.drawable.botao_mapa_esq_on);
                            btMMMap.setTextColor(getResources().getColor(R.color.colorPrimary));
                        }
                    }
                } catch (Exception e) {
                }
            }
        });
        btMMMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (mMap != null) {
                        if (mMap.getMapType() == GoogleMap.MAP_TYPE_SATELLITE) {
                            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                            btMMSat.setBackgroundResource(R.drawable.botao_mapa_dir_on);
                            btMMSat.setTextColor(getResources().getColor(R.color.colorPrimary));
                            btMMMap.setBackgroundResource(R.drawable.botao_mapa_esq);
                            btMMMap.setTextColor(getResources().getColor(R.color.colorAccent));
                        }
                    }
                } catch (Exception e) {}
            }
        });

        // At start the star turns yellow and is disabled when the route is already a favourite;
        // the check needs both addresses non-empty and all four coordinates non-zero.
        if ((morada1 != null) && (morada2 != null)) {
            if ((morada1.length() > 0) && (morada2.length() > 0) &&
                    (lat1 != 0) && (lon1 != 0) && (lat2 != 0) && (lon2 != 0)) {
                Boolean isFavorito = isPerFavorito(getShortString(morada1, 0), getShortString(morada2,0), lat1, lon1, lat2, lon2);
                if (isFavorito) {
                    btAdd2Fav.setImageResource(R.drawable.yellow_star);
                    // Disabled here, the button cannot remove a favourite that was already stored
                    // when the screen opened.
                    btAdd2Fav.setEnabled(false);
                }
            }
        }

        // Botao para partilhar percurso
        btShare = findViewById(R.id.ibAdd2Share);
        // The shared text holds one block per section: a "Etapa n:" header line, then "<begin
        // time> - <description>" followed by a blank line, sent as plain text through the system
        // chooser.
        btShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rts_col != null) {
                    if (rts_col.size()>0) {
                        StringBuilder sb = new StringBuilder();

                        for (int i = 0; i < rts_col.size(); i++) {
                            sb.append(getResources().getText(R.string.Etapa) + " " + (i + 1) + ": \n");
                            sb.append(rts_col.get(i).BeginDateTime_str + " - ");
                            sb.append(rts_col.get(i).Description + "\n\n");
                        }

                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());
                        sendIntent.setType("text/plain");

                        startActivity(sendIntent);
                    }
                }

            }
        });

        // data / hora
        dateformat= new SimpleDateFormat("dd-MM-yyyy", Locale.UK);
        timeformat= new SimpleDateFormat("HH:mm", Locale.UK);

        // Date and time panel: the two image buttons open pickers, and their results go into
        // tvData and tvHora.
        painel_data_hora=findViewById(R.id.painel_data_hora);
        ibData = findViewById(R.id.ibData);
        ibData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show_Datepicker();
            }
        });

        ibHora = findViewById(R.id.ibHora);
        ibHora.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show_Timepicker();
            }
        });
        tvData = findViewById(R.id.tvData);
        tvHora = findViewById(R.id.tvHora);
        tvAlertaDataPassada = findViewById(R.id.tvAlertaDataPassada);

        tvAlertaDataPassada.setVisibility(View.GONE);

        btAltDataHoraDone = findViewById(R.id.btAltDataHoraDone);
        btAltDataHoraDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                painel_data_hora.setVisibility(View.GONE);

                // The route is recalculated when the panel holds a date and a time and one of them
                // differs from the route's (both null for a route computed for now); otherwise the
                // panel just closes.
                if ((tvData.length() > 0) && (tvHora.length() > 0) && (!tvData.getText().toString().equals(dataP) || !tvHora.getText().toString().equals(horaP))) {
                    dataP = tvData.getText().toString();
                    horaP = tvHora.getText().toString();

                    // Tipo 13 and the full trip are handed to Route1Activity, and this screen
                    // closes. isDepartureTime comes from the selected tab, so a tab change alone
                    // is sent only together with a changed date or time.
                    Intent intent1 = new Intent().setClass(myContext, Route1Activity.class);
                    intent1.putExtra("tipo", 13);
                    intent1.putExtra("lat1", lat1);
                    intent1.putExtra("lon1", lon1);
                    intent1.putExtra("morada1", morada1);
                    intent1.putExtra("lat2", lat2);
                    intent1.putExtra("lon2", lon2);
                    intent1.putExtra("morada2", morada2);
                    intent1.putExtra("modosABCM", modosABCM);
                    intent1.putExtra("ops", ops);
                    intent1.putExtra("isDepartureTime", tabs.getSelectedTabPosition() == 0);
                    intent1.putExtra("tipoPercurso", tipoPercurso);
                    intent1.putExtra("realTimeCalc", realTimeCalc);
                    intent1.putExtra("dataP", dataP);
                    intent1.putExtra("horaP", horaP);
                    startActivity(intent1);
                    finish();
                }
            }
        });

        // Opens the panel filled with the route's date and time; for a route for now both are
        // null, the text views become empty, and Done only closes the panel until a date and a
        // time are picked.
        btChgHPart = findViewById(R.id.btChgHPart);
        btChgHPart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tvData.setText(dataP);
                tvHora.setText(horaP);
                painel_data_hora.setVisibility(View.VISIBLE);
            }
        });


        // RECYCLER
        lstRouteSec= findViewById(R.id.lstTextResumoCalc);
        // The fixed-size flag lets the RecyclerView skip a relayout when only the adapter contents
        // change.
        lstRouteSec.setHasFixedSize(true);
        lstRouteSec.setLayoutManager(new LinearLayoutManager(this));

        // REGISTAR RECEIVER
        mResultReceiver = new AddressResultReceiver(new Handler());

        // isNow returns "now", a "dd-MM" day for another day, or an "HH:mm" time for later today;
        // the button keeps its layout label in the "now" case.
        String hora_inicio = isNow();
        if ( !hora_inicio.equals("now") )
            btChgHPart.setText(hora_inicio);

        // SqlData is opened only to read the help preference and is closed at once.
        SqlData sqlData = new SqlData(myContext);
        // ler a preferência de mostrar a ajuda
        showHelp = sqlData.getPreference("showHelp");
        sqlData.close();

        // Three tooltips in a chain: the date button, then favourites, then GO, each shown from
        // the dismiss listener of the one before. checkHelpStatus shows each only when
        // SqlData.showHelp allows it, and a tooltip that is not shown never fires its dismiss
        // listener, so the chain stops there. GO is skipped while the date panel is open.
        if (showHelp) {
            checkHelpStatus(btChgHPart, Gravity.START, getString(R.string.Help_Route2_BtChgHPart), false, new SimpleTooltip.OnDismissListener() {
                @Override
                public void onDismiss(SimpleTooltip tooltip) {
                    checkHelpStatus(btAdd2Fav, Gravity.BOTTOM, getString(R.string.Help_Route2_BtAdd2Fav), false, new SimpleTooltip.OnDismissListener() {
                        @Override
                        public void onDismiss(SimpleTooltip tooltip) {
                            if (painel_data_hora.getVisibility() != View.VISIBLE) {
                                checkHelpStatus(fabGO, Gravity.START, getString(R.string.Help_Route2_BtGo), false, null);
                            }
                        }
                    });
                }
            });
        }

        //TabLayout
        tabs = findViewById(R.id.tabLayout);
        // Selecting a tab only swaps the label; the selected position is read when Done
        // recalculates.
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                TextView tvDepartureTime = findViewById(R.id.tvDepartureTime);
                switch (tab.getPosition()) {
                    case 0:
                        tvDepartureTime.setText(getText(R.string.set_your_departure_time));
                        break;
                    case 1:
                        tvDepartureTime.setText(getText(R.string.set_your_arrival_time));
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) { }
            @Override
            public void onTabReselected(TabLayout.Tab tab) { }
        });
        // The panel starts on the route's own choice, departure or arrival time.
        tabs.selectTab(tabs.getTabAt(isDepartureTime ? 0 : 1));

    }

    /**
     * Fills the panel with the current date and time. This always passes checkDataHora, which
     * accepts anything up to 15 minutes in the past, so Done is enabled and the warning hidden.
     */
    public void BtSetHPNow(View view) {
        cal= Calendar.getInstance();
        tvData.setText(dateformat.format(cal.getTime()));
        tvHora.setText(timeformat.format(cal.getTime()));
        btAltDataHoraDone.setEnabled(true);
        tvAlertaDataPassada.setVisibility(View.GONE);
    }

    /**
     * Renders text into a bitmap exactly as large as its bounds: width from measureText, height
     * from ascent plus descent, with the baseline placed at -ascent so the tallest glyph starts at
     * row 0. The text must be non-empty, since a zero width makes createBitmap throw.
     */
    public static Bitmap textAsBitmap(String text, float textSize, int textColor) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSize);
        paint.setColor(textColor);
        paint.setTextAlign(Paint.Align.LEFT);
        float baseline = -paint.ascent(); // ascent() is negative
        int width = (int) (paint.measureText(text) + 0.0f); // round
        int height = (int) (baseline + paint.descent() + 0.0f);
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawText(text, 0, baseline, paint);
        return image;
    }

    /**
     * Label for the start-time button, from dataP and horaP. A null dataP gives "now"; a dataP on
     * another day, past or future, gives that day as "dd-MM". For today, "HH:mm" is given only
     * when horaP is more than 15 minutes ahead: at 10:00, horaP "10:20" returns "10:20", while
     * "10:10" returns "now".
     */
    private String isNow() {
        String retorno = "now";
        boolean later=true;
        cal= Calendar.getInstance();

        Calendar data= Calendar.getInstance();
        Calendar now= Calendar.getInstance();
        // The threshold is now plus 15 minutes; the start time must be later than this to count as
        // a later start.
        now.add(Calendar.MINUTE, 15);

        if (dataP != null) {
            String datap[] = dataP.split("-");
            if (datap.length == 3) {
                mYear = Integer.parseInt(datap[2]);
                mMonth = Integer.parseInt(datap[1]);
                mDay = Integer.parseInt(datap[0]);
                // Calendar months start at 0, so the one-based month from the text is decremented.
                data.set(mYear, mMonth - 1, mDay,0,0);
            }

            // hoje e o período de tempo tem de ser menor do que agora+15 minutos
            String s1= dateformat.format(cal.getTime());
            String s2= dateformat.format(data.getTime());

            // The two dates are compared as "dd-MM-yyyy" strings, so any time of the same day
            // counts as today.
            if (!s1.equals(s2)) {
                later=false;
                // alterar formato da data para dd-MM
                s1 = new SimpleDateFormat("dd-MM", Locale.UK).format(data.getTime());
                retorno = s1;
            } else {

                if (horaP != null) {

                    String horap[] = horaP.split(":");
                    if (horap.length > 1) {
                        mHour = Integer.parseInt(horap[0]);
                        mMinute = Integer.parseInt(horap[1]);
                        // mYear, mMonth and mDay come from the dataP split above; if dataP did not
                        // have three parts, they keep whatever they held before.
                        data.set(mYear, mMonth - 1, mDay, mHour, mMinute);

                        later = (now.getTimeInMillis() < data.getTimeInMillis());

                        if (later) {
                            // alterar formato da hora para HH:mm
                            s2 = timeformat.format(data.getTime());
                            retorno = s2;
                        } else retorno = "now";
                    }
                }
            }
        }

        return retorno;
    }

    /**
     * The dialog opens on the date from dataP when it has three parts, and on today when there is
     * no dataP (a route for now). Otherwise it uses whatever mYear, mMonth and mDay already hold.
     */
    private void show_Datepicker(){
        cal= Calendar.getInstance();
        if (dataP != null) {
            String[] datas = dataP.split("-");
            if (datas.length == 3) {
                mYear = Integer.parseInt(datas[2]);
                mMonth = Integer.parseInt(datas[1]);
                mDay = Integer.parseInt(datas[0]);
            }
        } else {
            mYear = cal.get(Calendar.YEAR);
            mMonth = cal.get(Calendar.MONTH) + 1;
            mDay = cal.get(Calendar.DAY_OF_MONTH);
        }

        DatePickerDialog dpd = new DatePickerDialog(myContext,
                new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {

                        // Display Selected date in textbox
                        mMonth=monthOfYear + 1;
                        mYear=year;
                        mDay=dayOfMonth;

                        // The picker's month is zero-based, while mMonth stays one-based like the
                        // text; the text written here is what checkDataHora reads back.
                        Calendar data= Calendar.getInstance();
                        data.set(year, monthOfYear, dayOfMonth, 0,0);
                        String s= dateformat.format(data.getTime());
                        tvData.setText(s);

                        // Done stays disabled, with the warning shown, while the panel's date and
                        // time are more than 15 minutes in the past.
                        if (!checkDataHora()) {
                            btAltDataHoraDone.setEnabled(false);
                            tvAlertaDataPassada.setVisibility(View.VISIBLE);
                        } else {
                            btAltDataHoraDone.setEnabled(true);
                            tvAlertaDataPassada.setVisibility(View.GONE);
                        }
                    }
                }, mYear, mMonth - 1, mDay);
        // The warning is hidden while the dialog is open and comes back only if the new choice
        // fails the check.
        tvAlertaDataPassada.setVisibility(View.GONE);
        dpd.show();
    }

    /**
     * Opens the time dialog on horaP when it splits into hours and minutes; otherwise it opens on
     * mHour and mMinute as last set, which start at 0.
     */
    private void show_Timepicker(){

        if (horaP != null) {
            String[] horas = horaP.split(":");
            if (horas.length > 1) {
                mHour = Integer.parseInt(horas[0]);
                mMinute = Integer.parseInt(horas[1]);
            }
        }

        TimePickerDialog tpd = new TimePickerDialog(myContext,
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay,
                                          int minute) {
                        mHour=hourOfDay;
                        mMinute=minute;

                        Calendar hora=Calendar.getInstance();
                        // Only the hour and minute reach the text view; the date part of this
                        // calendar does not affect the shown "HH:mm".
                        hora.set(mYear, mMonth - 1, mDay, hourOfDay, minute);

                        String s=timeformat.format(hora.getTime());
                        tvHora.setText(s);

                        if (!checkDataHora()) {
                            btAltDataHoraDone.setEnabled(false);
                            tvAlertaDataPassada.setVisibility(View.VISIBLE);
                        } else {
                            btAltDataHoraDone.setEnabled(true);
                            tvAlertaDataPassada.setVisibility(View.GONE);
                        }
                    }
                }, mHour, mMinute, true);   // 24 hours setting
        tvAlertaDataPassada.setVisibility(View.GONE);
        tpd.show();
    }

    /**
     * Reads the panel text back rather than the picker values, so a freshly picked date is
     * combined with whatever time is shown. A date and time pass when adding 15 minutes does not
     * fall before now: at 10:00, 09:50 gives 10:05 and passes, while 09:40 gives 09:55 and fails.
     * Text that does not split leaves the previous m* fields in use.
     */
    private boolean checkDataHora() {

        boolean retorno=false;
        Calendar agora= Calendar.getInstance();

        Calendar alt= Calendar.getInstance();
        if (tvData!=null) {
            String[] dataP = tvData.getText().toString().split("-");
            if (dataP.length == 3) {
                mYear= Integer.parseInt(dataP[2]);
                mMonth= Integer.parseInt(dataP[1]);
                mDay=Integer.parseInt(dataP[0]);
            }
        }
        if (tvHora!=null) {
            String[] horaP = tvHora.getText().toString().split(":");
            if (horaP.length > 1) {
                mHour = Integer.parseInt(horaP[0]);
                mMinute = Integer.parseInt(horaP[1]);
            }
        }
        // set() leaves the seconds and milliseconds of the current instant in place, so the
        // comparison is effectively to the minute.
        alt.set(mYear, mMonth - 1, mDay, mHour, mMinute);

        // adicionar 15 min
        alt.add(Calendar.MINUTE,15);

        retorno = (alt.getTimeInMillis()>=agora.getTimeInMillis());

        return retorno;
    }

    @Override
    public void onMapReady(GoogleMap map) {
        mMap = map;
        if (mMap != null) {
            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            mMap.setTrafficEnabled(false);
            mMap.setIndoorEnabled(true);
            mMap.setBuildingsEnabled(true);

            UiSettings settings = mMap.getUiSettings();
            settings.setZoomControlsEnabled(false);
            settings.setMapToolbarEnabled(false);
            mMap.setOnMapClickListener(this);
            mMap.setOnMarkerClickListener(this);

            setUpMap();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Asks for fine location whenever it is missing; the grant arrives in
        // onRequestPermissionsResult, which redraws the map.
        if (!checkPermissions()) {
            requestLocationPermissions();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // getMapAsync is requested only when no map has been delivered yet, so a resume does not
        // set the map up twice.
        setUpMapIfNeeded();

        // Updates and the fence receiver resume only if they were running before the pause and
        // permission is still granted.
        if (mRequestingLocationUpdates && checkPermissions()) {
            startRequests();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The fences stay registered until onDestroy; the receiver comes back in onResume.
        stopLocationUpdates();

        // The receiver is dropped while paused, so fence broadcasts arriving in the background are
        // not handled here.
        if (mFenceReceiver != null) {
            this.unregisterReceiver(mFenceReceiver);
            mFenceReceiver = null;
        }

        // libertar ecran
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onStop() {
        // onPause normally runs first and has already set the receiver to null, so this branch
        // acts only if it was registered again in between.
        if (mFenceReceiver != null) {
            this.unregisterReceiver(mFenceReceiver);
            mFenceReceiver = null;
        }

        // libertar ecran
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Every key still listed is removed from the Awareness service before the activity goes
        // away.
        unregisterFences();
        super.onDestroy();
    }

    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            // Try to obtain the map from the SupportMapFragment.
            final SupportMapFragment mapFragment =
                    ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map));
            // Without the map fragment nothing is drawn, because setUpMap only runs from
            // onMapReady.
            if (mapFragment != null) {
                mapFragment.getMapAsync(this);
            }
        }
    }

    private void setUpMap() {
        // The clients, callback, request and settings request must all exist before startRequests,
        // because startLocationUpdates checks the settings objects and otherwise clears the
        // request flag.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        mSettingsClient = LocationServices.getSettingsClient(this);

        // Create a listener to be notified when there is a new location available
        createLocationCallback();
        // Create a LocationRequest with the requested interval and priority settings
        createLocationRequest();
        // Create a LocationSettingsRequest based on the requested types of location services
        buildLocationSettingsRequest();

        // startRequests creates mPendingIntent, which registaFence attaches to every fence during
        // buildOutput, so it must run first.
        startRequests();

        if (rte!=null) {
            // rota_pnts is cleared so that buildOutput starts it fresh from the current start and
            // end, instead of appending sections to an older string.
            rota_pnts = null;
            // A clickedPC of -1 neither clears the map nor moves the camera; only the two end
            // markers are added.
            marcaPartidaChegada(-1, false, false);
            buildOutput(rte,1);
        } else {
            initMap();
        }
    }

    /**
     * Requires fine location; without it nothing starts and the flag is left alone. With it, the
     * flag is set, updates start, and a new receiver replaces any old one on the fixed action, so
     * at most one receiver is registered. Exceptions are swallowed.
     */
    private void startRequests(){
        if (checkPermissions()) {
            try {

                mRequestingLocationUpdates = true;
                startLocationUpdates();

                // fence and request location
                Intent intent = new Intent("pt.dravalor.transporlis2FENCE_RECEIVER_ACTION");
                mPendingIntent = PendingIntent.getBroadcast(myContext, 0, intent, 0);

                // register fence receiver
                if (mFenceReceiver != null) {
                    this.unregisterReceiver(mFenceReceiver);
                    mFenceReceiver = null;
                }

                mFenceReceiver = new RouteFenceReceiver();
                // The filter action is the same string as the Intent above; fences fire on that
                // action, so the two must stay equal.
                this.registerReceiver(mFenceReceiver, new IntentFilter("pt.dravalor.transporlis2FENCE_RECEIVER_ACTION"));
            } catch (Exception e) {
            }
        }
    }

    /**
     * Frames the start and end points together. The variant of newLatLngBounds that takes width
     * and height uses the screen size with 10 px padding, so it does not need the map view to be
     * laid out yet.
     */
    private void initMap() {
        /* ajustar o zoom do mapa para apresentar todo o percurso */
        double xini=Math.min(lon1,lon2);
        double xfim=Math.max(lon1,lon2);

        double yini=Math.min(lat1,lat2);
        double yfim=Math.max(lat1,lat2);

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(new LatLng(yini,xini));
        builder.include(new LatLng(yfim,xfim));

        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), getResources().getDisplayMetrics().widthPixels,getResources().getDisplayMetrics().heightPixels,10);
        mMap.animateCamera(cu);
    }

    /**
     * Draws the start and arrival markers. clickedPC 1 zooms to the start at level 19, 2 or 0 zoom
     * to the arrival, and any other value leaves the camera still. isClear removes everything on
     * the map first. A point with a zero coordinate gets no marker.
     */
    private void marcaPartidaChegada(int clickedPC, boolean isnewchekeck, boolean isClear) {

        if (isClear) {
            mMap.clear();
        }

        if ((lat1 != 0) && (lon1 != 0)) {
            if (clickedPC == 1)
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat1, lon1), 19));
            mMap.addMarker(new MarkerOptions()
                    .position(new LatLng(lat1, lon1))
                    .title("Partida")
                    .snippet(morada1)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.saida)));
        }
        if ((lat2 != 0) && (lon2 != 0)) {
            if ((clickedPC == 2) || (clickedPC == 0))
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat2, lon2), 19));
            mMap.addMarker(new MarkerOptions()
                    .position(new LatLng(lat2, lon2))
                    .title("Chegada")
                    .snippet(morada2)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.chegada)));
        }
    }

    /**
     * Fills up to two mode icons, found by name as iv_alt1_modo1 and iv_alt1_modo2, from
     * rte.getModesUsed(). Codes A, C, E, M and B pick a drawable; any other code keeps the current
     * image but still shows the view. The separator iv_alt1_sep is shown only when a second mode
     * exists, and tv_alt1_min gets the travel time.
     */
    private void buildAlternatives(Routes rte) {
        String choice="";
        int id=0;

        if (rte != null) {
            RoutesAltModes modes = rte.getModesUsed();
            if ((modes != null) && (modes.TravelMode != null)) {

                for (int i = 0; i < 2; i++) {

                    String NAME = "iv_alt1_modo" + (i + 1);
                    id = getResources().getIdentifier(NAME, "id", getPackageName());

                    if (modes.TravelMode.size() > i) {
                        choice = modes.TravelMode.get(i);

                        switch (choice) {
                            case "A":
                                ((ImageView) findViewById(id)).setImageDrawable(ContextCompat.getDrawable(myContext, R.drawable.alt_bus));
                                break;
                            case "C":
                                ((ImageView) findViewById(id)).setImageDrawable(ContextCompat.getDrawable(myContext, R.drawable.alt_comboios));
                                break;
                            case "E":
                                ((ImageView) findViewById(id)).setImageDrawable(ContextCompat.getDrawable(myContext, R.drawable.alt_eletricos));
                                break;
                            case "M":
                                ((ImageView) findViewById(id)).setImageDrawable(ContextCompat.getDrawable(myContext, R.drawable.alt_metro));
                                break;
                            case "B":
                                ((ImageView) findViewById(id)).setImageDrawable(ContextCompat.getDrawable(myContext, R.drawable.alt_barco));
                                break;
                            default:
                        }

                        findViewById(id).setVisibility(View.VISIBLE);
                        if (i == 1) {
                            NAME = "iv_alt" + 1 + "_sep";
                            id = getResources().getIdentifier(NAME, "id", getPackageName());
                            findViewById(id).setVisibility(View.VISIBLE);
                        }
                    } else {

                        // With fewer than two modes the missing icon and the shared separator are
                        // hidden.
                        findViewById(id).setVisibility(View.GONE);
                        NAME = "iv_alt" + 1 + "_sep";
                        id = getResources().getIdentifier(NAME, "id", getPackageName());
                        findViewById(id).setVisibility(View.GONE);
                    }
                }
                String NAME = "tv_alt" + 1 + "_min";
                id = getResources().getIdentifier(NAME, "id", getPackageName());
                TextView tvt = findViewById(id);
                tvt.setText(modes.TravelTime);
            }
        }
    }


    /**
     * Stores the trip in the local history under short names, with its mode, type and option
     * values.
     */
    private void savePercurso2BD() {

        SqlData sqlData = new SqlData(this);
        sqlData.newPercurso(
                getShortString(morada1,0),
                getShortString(morada2,0),
                lat1,
                lon1,
                lat2,
                lon2,
                modosABCM,
                tipoPercurso,
                ops,
                isDepartureTime);
        sqlData.close();
    }

    /**
     * Short place name: the text before the first comma, then before the first "(". When max is
     * above 0 and the result is longer, the first max-1 characters are kept. For example, "Alpha
     * (x), y" gives "Alpha " with its trailing space. s must not be null.
     */
    public String getShortString(String s, int max) {
        String beforeComma = s.split(",")[0];

        String shortText = beforeComma.split("\\(")[0];

        if (shortText.length() > max) {
            if (max > 0) {  // max=0 não limita
                // With max 10, a 15-character name keeps its first 9 characters.
                shortText = shortText.substring(0, max - 1);
            }
        }

        return shortText;
    }

    /**
     * Fills the summary, rebuilds the section list, encodes the geometry and stops into rota and
     * rota_pnts, registers one fence per section, then draws the route. Only optRota above 0 lets
     * drawRoute frame the extent. A route without sections shows a "no results" toast and draws
     * nothing.
     */
    public void buildOutput(Routes rte, int optRota) {

        if (rte != null) {
            /* DADOS RESUMO DO trip ------------------------------------------------------------ */
            String resumo_percurso=getShortString(morada1,40)+" > "+getShortString(morada2,40);
            ((TextView) findViewById(R.id.tv_percurso)).setText(resumo_percurso);
            ((TextView) findViewById(R.id.tv_tempoTotal)).setText(rte.getTravelTime());
            ((TextView) findViewById(R.id.tv_custoTotal)).setText(rte.getPrice());
            ((TextView) findViewById(R.id.tv_co2)).setText(rte.getCO2());
            ((TextView) findViewById(R.id.tv_dist)).setText(rte.getDistanceKm());

            // RECYCLER
            rts_col = new ArrayList<>();
            RouteSection[] rts = rte.RouteSections;
            if ((rts != null)&&(rts.length>0)) {
                rts_col.addAll(Arrays.asList(rts));
            }
            // The counter shows "1 / n" even though the overview, not step 1, is shown here.
            String counter=(1)+" / "+rts_col.size();
            tvStep.setText(counter);

            // Adapter
            mAdapter = new RoutePercursoAdapter(this,rts_col, morada1, morada2, null);
            // The overview adapter lists every section, with the trip's start and end addresses.
            lstRouteSec.setAdapter(mAdapter);
            DividerItemDecoration decoration = new DividerItemDecoration(myContext, DividerItemDecoration.VERTICAL);
            decoration.setDrawable(ContextCompat.getDrawable(myContext, R.drawable.divider_routes));
            lstRouteSec.addItemDecoration(decoration);

            // The list is created once and then appended to, so repeated calls keep keys from
            // earlier calls.
            if (FencesKey == null)
                FencesKey = new ArrayList<>();

            rota = new StringBuilder();
            // An existing rota_pnts is kept, and the sections below are appended to it.
            if (rota_pnts == null)
                rota_pnts = new StringBuilder("{" + lon1 + ";" + lat1 + ";" + lon2 + ";" + lat2 + "}");

            if (rte.Extents != null) {
                // The extent block goes first so that addRoute reads it as the bbox before any
                // section block.
                rota.append("{" +
                        rte.Extents.Coord1.Lon + ";" +
                        rte.Extents.Coord1.Lat + ";" +
                        rte.Extents.Coord2.Lon + ";" +
                        rte.Extents.Coord2.Lat + "}");
            }

            if ((rts != null)&&(rts.length>0)) {

                long inicio_dia;

                if (dataP==null) {  // é agora
                    long atualinMillis=System.currentTimeMillis();
                    // Whole local days since the epoch times 86,400,000 ms, less the zone offset,
                    // gives local midnight of the current day, as the parsed-date branch does for
                    // dataP.
                    long offset=TimeZone.getDefault().getOffset(atualinMillis);
                    inicio_dia= (atualinMillis+offset)/86400000;
                    inicio_dia=inicio_dia*86400000-offset;
                } else {
                    SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.UK);
                    // dataP parses as local midnight of that day, the same base that the branch
                    // above computes for today.
                    inicio_dia = sdf.parse(dataP, new ParsePosition(0)).getTime();
                }

                for (int k = 0; k < rts.length; k++) {
                    if (rts[k].CoordsList != null) {
                        rota.append("{");
                        for (int z = 0; z < rts[k].CoordsList.length; z++) {
                            // Each polyline begins with its operator id in angle brackets; lon and
                            // lat are separated by a space and points end with ";".
                            rota.append("[<"+rts[k].OperatorId+">");
                            for (int l = 0; l < rts[k].CoordsList[z].length; l++) {
                                rota.append(rts[k].CoordsList[z][l].Lon + " ");
                                rota.append(rts[k].CoordsList[z][l].Lat + ";");
                            }
                            rota.append("]");
                        }
                        rota.append("}");
                        // The stop is the first point of the section's first polyline, so
                        // CoordsList[0] must be non-empty. The description must not contain "§" or
                        // "]", because addStops splits on them.
                        rota_pnts.append("[" + rts[k].CoordsList[0][0].Lon +
                                "§" + rts[k].CoordsList[0][0].Lat +
                                "§" + rts[k].OperatorId +
                                "§" + rts[k].Description +
                                "]");

                        // start
                        long start = inicio_dia + rts[k].getEndTimeInMillis() + rts[k].getWaitingTimeInMillis() - rts[k].getTravelTimeInMillis();
                        long end = inicio_dia + rts[k].getEndTimeInMillis() + rts[k].getWaitingTimeInMillis();

                        if ((k+1) < rts.length) {
                            start = inicio_dia + rts[k + 1].getStartTimeInMillis() - rts[k].getTravelTimeInMillis();
                            end = inicio_dia + rts[k + 1].getStartTimeInMillis();
                        }

                        // The section number k+1 matches the step numbers shown, so a fence key's
                        // number can be passed straight to showStep.
                        registaFence(k+1, rts[k].getStartPoint().latitude, rts[k].getStartPoint().longitude, start, end);
                    }
                }

                drawRoute(optRota);
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.noResults), Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Registers one fence around a section's start with a 100 m radius. Section 1 gets a timed
     * fence: true inside the window while the user is leaving or still within the circle. It is
     * keyed with the exit prefix, and firing it offers recalculation. Later sections get an
     * untimed entering fence keyed FENCE_KEY plus the number, which advances the steps. Each key
     * joins FencesKey at once, before the service confirms it.
     */
    private void registaFence(int count, double lat, double lon, long start, long end) {
        // Without fine location nothing is registered, so a route drawn before the grant has no
        // fences until onRequestPermissionsResult runs setUpMap again.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        try {

            AwarenessFence fence;
            String fenceKey;
            if (count==1) {
                AwarenessFence Initial = AwarenessFence.and(
                            LocationFence.exiting(lat, lon, 100),
                            TimeFence.inInterval(start, end)
                        );
                AwarenessFence Reinit = AwarenessFence.and(
                            LocationFence.in(lat, lon, 100, 0),
                            TimeFence.inInterval(start, end)
                        );
                fence = AwarenessFence.or(Initial, Reinit);
                fenceKey = EXIT_FENCE_AFTER_TIME_KEY + count;

                // The window is formatted only for the success log line.
                String startText = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.UK).format(start);
                String endText = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.UK).format(end);
                String time = startText + " - " + endText;

                Awareness.getFenceClient(this).updateFences(new FenceUpdateRequest.Builder()
                        .addFence(fenceKey, fence, mPendingIntent)
                        .build())
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                Log.i(TAG, "Fence was successfully registered.:" + fenceKey + " -> " + time);
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                Log.e(TAG, "Fence could not be registered: " + e);
                            }
                        });

                FencesKey.add(fenceKey);
            } else {
                fence = LocationFence.entering(lat, lon, 100);
                fenceKey = FENCE_KEY + count;
                Awareness.getFenceClient(this).updateFences(new FenceUpdateRequest.Builder()
                        .addFence(fenceKey, fence, mPendingIntent)
                        .build())
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                Log.i(TAG, "Fence was successfully registered.:" + fenceKey);
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                Log.e(TAG, "Fence could not be registered: " + e);
                            }
                        });
                FencesKey.add(fenceKey);
            }

        } catch (Exception e) {

        }
    }

    /**
     * Parses and draws rota, which also sets bbox, then the stops. With a bbox and optRota above
     * 0, it frames the extent widened by 0.005 degrees on each side with 20 px padding.
     */
    public void drawRoute(int optRota) {

        if (rota!=null) {
            addRoute(rota.toString());

            if (rota_pnts!=null)
                addStops(rota_pnts.toString());

            if ((bbox != null)&&(optRota>0)) {
                double borderFactor=0.005;
                LatLng southwest=new LatLng(bbox[1]-borderFactor,bbox[0]-borderFactor);
                LatLng northeast=new LatLng(bbox[3]+borderFactor,bbox[2]+borderFactor);

                if (mMap != null) {
                    LatLngBounds bounds = new LatLngBounds(southwest, northeast);
                    try {
                        // newLatLngBounds with padding only throws if the map has no size yet; the
                        // fallback then gives an explicit width of the screen width and a height
                        // of half the screen height.
                        mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 20));
                    } catch (Exception e) {
                        int width=getResources().getDisplayMetrics().widthPixels;
                        int height=getResources().getDisplayMetrics().heightPixels;
                        mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, width,height/2,20));
                    }
                }
            }

            // The GO tooltip is offered only when SqlData.HelpVisto returns true for the
            // favourites button and the date panel is closed.
            if (showHelp) {
                SqlData sqlData = new SqlData(myContext);
                if (sqlData.HelpVisto(btAdd2Fav, "Route1"))
                    if (painel_data_hora.getVisibility() != View.VISIBLE) {
                        checkHelpStatus(fabGO, Gravity.START, getString(R.string.Help_Route2_BtGo), false, null);
                    }
                sqlData.close();
            }
        }
    }

    /**
     * tipo picks icon and title: 1 bus, 2 metro, 3 train, 4 boat,
     * -1 start, -2 arrival, -3 current location. Any other value adds nothing. -3 replaces the
     * previous location marker, so only one is ever on the map.
     */
    public void addMarkers(double latitude, double longitude, int tipo, String snippet) {


        if (mMap != null) {
            Marker marker=null;
            String title=myContext.getResources().getString(R.string.pedonal);
            BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.mk_pedestrian);
            if (tipo == 1) {
                markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.busmarker);
                title = myContext.getResources().getString(R.string.autocarros);
            } else if (tipo == 2) {
                markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.metromarker);
                title = myContext.getResources().getString(R.string.metro);
            } else if (tipo == 3) {
                markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.comboiomarker);
                title = myContext.getResources().getString(R.string.comboio);
            } else if (tipo == 4) {
                markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.narcomarker);
                title = myContext.getResources().getString(R.string.barcos);
            } else if (tipo == -1) {
                markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.saida);
                title = myContext.getResources().getString(R.string.partida);
            } else if (tipo == -2) {
                markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.chegada);
                title = myContext.getResources().getString(R.string.chegada);
            } else if (tipo == -3) {
                // The old position marker is removed before the new one is added.
                if (gpsMarker!=null)
                    gpsMarker.remove();
                markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.pin);
                title = myContext.getResources().getString(R.string.localizacao);
            } else tipo=0;

            LatLng localL= new LatLng(latitude,longitude);
            if (tipo!=0) {
                marker = mMap.addMarker(new MarkerOptions()
                        .position(localL)
                        .title(title)
                        .snippet(snippet)
                        .icon(markerIcon));
            }
            if ((tipo==-3)&&(marker!=null)) {
                gpsMarker=marker;
            }
        }
    }

    /**
     * Reads the "{lon1;lat1;lon2;lat2}" block into gpPartida and gpChegada, latitude first, then
     * turns each "[lon§lat§operator§description]" entry into a marker. The marker type is the
     * operator id's last digit: "12" ends in 2 and gives the metro marker, while a last digit
     * outside 1 to 4 adds nothing.
     */
    public void addStops(String stops) {

        if (stops.length() > 0) {
            int pini = stops.indexOf("{");
            int pfim = stops.indexOf("}");

            if ((pini >= 0) && (pfim > 0)) {
                String bbox_str = stops.substring(pini + 1, pfim);
                String[] bbox_pair = bbox_str.split(";");
                double ptlat = Double.parseDouble(bbox_pair[1]);
                double ptlon = Double.parseDouble(bbox_pair[0]);
                gpPartida = new LatLng(ptlat,ptlon);

                ptlat = Double.parseDouble(bbox_pair[3]);
                ptlon = Double.parseDouble(bbox_pair[2]);
                gpChegada = new LatLng(ptlat,ptlon);
                stops = stops.substring(pfim + 1);
            }

            // Each pass consumes one bracketed entry up to its "]"; the loop ends when no bracket
            // pair remains.
            while (stops.length() != 0) {
                pini = stops.indexOf("[");
                pfim = stops.indexOf("]");
                if ((pini >= 0) && (pfim > 0)) {
                    String pp = stops.substring(pini + 1, pfim);
                    String[] pairs = pp.split("§");
                    double pty = Double.parseDouble(pairs[1]);
                    double ptx = Double.parseDouble(pairs[0]);
                    int markerType=Integer.parseInt(pairs[2].substring(pairs[2].length() - 1));
                    String snippet=pairs[3];
                    addMarkers(pty, ptx, markerType,snippet);
                    stops = stops.substring(pfim + 1);
                } else {
                    break;
                }
            }
        }
    }

    /**
     * Reads the first brace block into bbox, then turns each "[...]" polyline into a Road drawn by
     * DrawRoute with its operator id, "0" when no angle brackets appear. Section braces are
     * skipped because only square brackets are searched. For example, "[<3>1.0 2.0;1.5 2.5;]"
     * gives operator "3" and two points.
     */
    public void addRoute(String route) {

        if (route.length() > 0) {

            bbox= null;
            int pini = route.indexOf("{");
            int pfim = route.indexOf("}");

            if ((pini >= 0) && (pfim > 0)) {
                String bbox_str = route.substring(pini + 1, pfim);
                String[] bbox_pair = bbox_str.split(";");
                // One number is read per ";" part, so the extent block must hold at most four.
                bbox = new double[4];
                for (int j = 0; j < bbox_pair.length; j++) {
                    bbox[j] = Double.parseDouble(bbox_pair[j]);
                }
                route = route.substring(pfim + 1);
            }

            while (route.length() != 0) {
                pini = route.indexOf("[");
                pfim = route.indexOf("]");

                if ((pini >= 0) && (pfim > 0)) {

                    int open_node=route.indexOf("<", pini);
                    int close_node=route.indexOf(">", pini);
                    String operatorId= "0";
                    int startseg=pini;
                    // The operator is taken only when ">" falls inside the current bracket pair,
                    // so a bracket without an id does not borrow one from a later polyline.
                    if ((close_node>pini)&&(close_node<pfim))
                    {
                        operatorId=route.substring(open_node+1,close_node);

                        startseg=close_node;
                    }

                    // pfim - 1 drops the final ";" before the "]".
                    String pp = route.substring(startseg + 1, pfim - 1);
                    String[] pairs = pp.split(";");

                    Road road = new Road();
                    road.mRoute = new double[pairs.length][2];
                    for (int i = 0; i < pairs.length; i++) {
                        String coords_xy= pairs[i];
                        String[] coords = coords_xy.split(" ");
                        for (int j = 0; j < 2; j++) {
                            if (j < coords.length) {
                                // A point with one number keeps 0.0 for its missing value.
                                road.mRoute[i][j] = Double.parseDouble(coords[j]);
                            }
                        }
                    }
                    new DrawRoute(road, mMap,operatorId,myContext, true);

                    route = route.substring(pfim + 1);
                } else {
                    break;
                }
            }

        }
    }

     /**
      * Clears the selected marker position and hides the Street View button.
      */
     public void hideSVbutton() {
        mLat=0;
        mLon=0;
        btSV.setVisibility(View.GONE);
    }

    /**
     * Shows one section for newStep from 1 to rts_col.size(), or the overview for 0; a larger
     * number is ignored. Every accepted call hides the Street View button.
     */
    public void showStep(int newStep) {

        if ((rts_col!=null)&&(rts_col.size()>=newStep)) {
            int ZoomLevel = 15;

            step = newStep;
            if (step!=0) {
                fabGO.hide();
                pnSeparador.setVisibility(View.VISIBLE);
                if (step == 0)
                    bt_prev.setVisibility(View.INVISIBLE);
                else bt_prev.setVisibility(View.VISIBLE);
                if (step == rts_col.size())
                    bt_next.setVisibility(View.INVISIBLE);
                else bt_next.setVisibility(View.VISIBLE);
                String counter=step+" / "+ rts_col.size();
                tvStep.setText(counter);

                ArrayList<RouteSection> alt_col = new ArrayList<>();
                // The single-section adapter uses the next section's begin description as its
                // arrival text, and morada2 for the last section.
                alt_col.add(rts_col.get(step-1));
                String morada_chegada=morada2;

                if (rts_col.size()>step) {
                    morada_chegada=rts_col.get(step).getBeginShortestDescription();
                }
                mAdapter = new RoutePercursoAdapter(this, alt_col, morada1, morada_chegada, null);
                lstRouteSec.setAdapter(mAdapter);
                // The camera moves to the section's start at zoom 15.
                LatLng partida = rts_col.get(step-1).getStartPoint();
                mapZoom = ZoomLevel;

                if (partida!=null) {
                    if (mMap != null)
                        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(partida, ZoomLevel));
                }
            } else {
                pnSeparador.setVisibility(View.GONE);
                fabGO.show();
                // Returning to the overview stops the camera following the travel direction and
                // shows GO again.
                inRoute = false;
                mAdapter = new RoutePercursoAdapter(this, rts_col, morada1, morada2, null);
                lstRouteSec.setAdapter(mAdapter);

                /* ajustar o zoom do mapa para apresentar todo o percurso */
                LatLng southwest=null;
                LatLng northeast=null;
                if ((bbox!=null)&&(bbox.length==4)) {
                    southwest=new LatLng(bbox[1]-0.005,bbox[0]-0.005);
                    northeast=new LatLng(bbox[3]+0.005,bbox[2]+0.005);
                }

                if (mMap!=null) {
                    if (southwest!=null) {
                        // ajustar o zoom entre bbox de origem e destino--------------------------------------------------------------------------
                        LatLngBounds bounds = new LatLngBounds(southwest,northeast);

                        try {
                            // animateCamera with padding needs a laid-out map; on failure the
                            // camera target is only limited to the bounds.
                            mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 20));
                        } catch (Exception e) {
                            mMap.setLatLngBoundsForCameraTarget(bounds);
                        }
                    }
                }
            }
            hideSVbutton();
        }
    }
    /**
     * Stores the favourite locally first and uploads it only when that insert succeeds and a
     * logged-in user with a token exists; the upload is queued through Volley under the tag
     * "UplPer". The return value reflects the local insert only.
     */
    private boolean add2Favorito(Percursos percurso) {

        Boolean retorno = false;
        SqlData sqlData=new SqlData(myContext);
        retorno = sqlData.newFavorito(5,percurso.Nome1, percurso.Nome2, percurso.Lat1,percurso.Lon1, percurso.Lat2, percurso.Lon2);
        if (retorno) {
            User user=sqlData.isUserLogged();
            if ((user!=null)&&(user.Token!=null)) {
                StringRequest request= Services.setNewPer(myContext, percurso, user);
                AppSingleton.getInstance(this).addToRequestQueue(request, "UplPer");
            }
            sqlData.close();
            return true;
        }
        else {
            sqlData.close();
            return false;
        }
    }

    /**
     * Looks up the favourite by names and coordinates and closes the database before returning.
     */
    private boolean isPerFavorito(String nome1, String nome2, double lat1, double lon1, double lat2, double lon2) {

        Boolean retorno = false;
        SqlData sqlData=new SqlData(myContext);
        retorno = sqlData.isFavorito(5,nome1, nome2, lat1,lon1, lat2, lon2);
        if (retorno) {
            sqlData.close();
            return true;
        }
        else {
            sqlData.close();
            return false;
        }
    }


    /**
     * Deletes the favourite matched by names and coordinates and reports whether the database
     * removed it.
     */
    private boolean delPerFromFavorito(String nome1, String nome2, double lat1, double lon1, double lat2, double lon2) {

        Boolean retorno = false;
        SqlData sqlData=new SqlData(myContext);
        retorno = sqlData.delPerFavorito(5,nome1, nome2, lat1,lon1, lat2, lon2);
        if (retorno) {
            sqlData.close();
            return true;
        }
        else {
            sqlData.close();
            return false;
        }
    }

    /**
     * Writes the looked-up address into the end chosen by clickedPC and refreshes the header,
     * using 24 characters per name here instead of the 40 used in buildOutput.
     */
    protected void displayAddressOutput() {
        if (clickedPC == 1)
            morada1=mAddressOutput;
        else if (clickedPC == 2)
            morada2=mAddressOutput;

        // tv_percurso
        String percurso=getShortString(morada1,24)+" > "+getShortString(morada2,24);
        ((TextView) findViewById(R.id.tv_percurso)).setText(percurso);
    }

    /**
     * Only keys present in the Bundle overwrite fields, so a fresh start keeps the defaults. It
     * runs after the extras are read, so a saved rte replaces the one parsed from rte_json.
     */
    private void updateValuesFromBundle(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            if (savedInstanceState.keySet().contains(KEY_REQUESTING_LOCATION_UPDATES)) {
                mRequestingLocationUpdates = savedInstanceState.getBoolean(KEY_REQUESTING_LOCATION_UPDATES);
            }

            // Update the value of mCurrentLocation from the Bundle.
            if (savedInstanceState.keySet().contains(KEY_LOCATION)) {
                mCurrentLocation = savedInstanceState.getParcelable(KEY_LOCATION);
            }

            // Update the value of mLastUpdateTime from the Bundle.
            if (savedInstanceState.keySet().contains(KEY_LAST_UPDATED_TIME_STRING)) {
                mLastUpdateTime = savedInstanceState.getString(KEY_LAST_UPDATED_TIME_STRING);
            }
            if (savedInstanceState.containsKey("rte")) {
                try {
                    rte = (Routes) savedInstanceState.getSerializable("rte");
                }  catch (Exception e) {
                    Log.d(TAG, "updateValuesFromBundle: rte_col serialize exception -> "+e.getMessage());
                }
            }
        }
    }

    /**
     * Stores activity data in the Bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // putSerializable requires Routes to implement Serializable; the whole route is saved so
        // the map can be redrawn without the extras.
        savedInstanceState.putBoolean(KEY_REQUESTING_LOCATION_UPDATES, mRequestingLocationUpdates);
        savedInstanceState.putParcelable(KEY_LOCATION, mCurrentLocation);
        savedInstanceState.putString(KEY_LAST_UPDATED_TIME_STRING, mLastUpdateTime);
        savedInstanceState.putSerializable("rte", rte);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Repeats the restore done from onCreate, after onStart, with the same saved values.
        super.onRestoreInstanceState(savedInstanceState);
        // Update the value of mRequestingLocationUpdates from the Bundle.
        if (savedInstanceState != null) {
            if (savedInstanceState.keySet().contains(KEY_REQUESTING_LOCATION_UPDATES)) {
                mRequestingLocationUpdates = savedInstanceState.getBoolean(KEY_REQUESTING_LOCATION_UPDATES);
            }

            // Update the value of mCurrentLocation from the Bundle.
            if (savedInstanceState.keySet().contains(KEY_LOCATION)) {
                mCurrentLocation = savedInstanceState.getParcelable(KEY_LOCATION);
            }

            // Update the value of mLastUpdateTime from the Bundle.
            if (savedInstanceState.keySet().contains(KEY_LAST_UPDATED_TIME_STRING)) {
                mLastUpdateTime = savedInstanceState.getString(KEY_LAST_UPDATED_TIME_STRING);
            }
            if (savedInstanceState.containsKey("rte")) {
                try {
                    rte = (Routes) savedInstanceState.getSerializable("rte");
                } catch (Exception e) {
                    Log.d(TAG, "updateValuesFromBundle: rte_col serialize exception -> "+e.getMessage());
                }
            }
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        if ( marker == null ) {
            return false;
        }
        mLat=marker.getPosition().latitude;
        mLon=marker.getPosition().longitude;
        btSV.setVisibility(View.VISIBLE);
        return false;
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // Tapping the map outside a marker clears the Street View selection.
        hideSVbutton();
    }

    private void getAdress(android.location.Location location) {
        // FetchAddressIntentService replies through mResultReceiver, which runs on this thread's
        // Handler.
        Intent intent = new Intent(this, FetchAddressIntentService.class);
        intent.putExtra(Constants.RECEIVER, mResultReceiver);
        intent.putExtra(Constants.LOCATION_DATA_EXTRA, location);
        startService(intent);
    }

    /**
     * Sets up the location request: update interval, fastest interval, smallest displacement
     * and high accuracy priority.
     */
    private void createLocationRequest() {
        mLocationRequest = new LocationRequest();

        // Sets the desired interval for active location updates. This interval is
        // inexact. You may not receive updates at all if no location sources are available, or
        // you may receive them slower than requested. You may also receive updates faster than
        // requested if other applications are requesting location at a faster interval.
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        // Sets the fastest rate for active location updates. This interval is exact, and your
        // application will never receive updates faster than this value.
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setSmallestDisplacement(SMALLEST_DISPLACEMENT);
        // High accuracy priority, together with the constants above, defines what
        // checkLocationSettings tests the device against.
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    private void createLocationCallback() {
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                mCurrentLocation = locationResult.getLastLocation();
                lat = mCurrentLocation.getLatitude();
                lon = mCurrentLocation.getLongitude();

                mLastUpdateTime = DateFormat.getTimeInstance().format(new Date());

                addMarkers(lat, lon, -3, "");

                if (inRoute)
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
        // Built from mLocationRequest, so createLocationRequest must run first.
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        mLocationSettingsRequest = builder.build();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CHECK_SETTINGS) {
            switch (resultCode) {
                case RESULT_OK:
                    Log.i(TAG, "User agreed to make required location settings changes.");
                    break;
                case RESULT_CANCELED:
                    Log.i(TAG, "User chose not to make required location settings changes.");
                    mRequestingLocationUpdates = false;
                    break;
            }
        }
    }

    /**
     * Receiver for data sent from FetchAddressIntentService.
     */
    class AddressResultReceiver extends ResultReceiver {
        /**
         * Create a new ResultReceive to receive results.  Your
         * {@link #onReceiveResult} method will be called from the thread running
         * <var>handler</var> if given, or from an arbitrary thread if null.
         *
         * @param handler
         */
        AddressResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {

            // The resultCode is not checked; whatever string arrives is shown as the address.
            mAddressOutput = resultData.getString(Constants.RESULT_DATA_KEY);
            displayAddressOutput();
            mAddressRequested = false;
        }
    }

    /**
     * Rotate the camera to the direction you're heading in.
     * @param location User's current location
     */
    private void updateCameraBearing(android.location.Location location) {
        // Keeps the current zoom from the camera position and changes only the target, the bearing
        // to the location's heading, and a 30 degree tilt.
        if (mMap == null) return;
        CameraPosition currentPlace = CameraPosition.builder(mMap.getCameraPosition())
                .target(new LatLng(location.getLatitude(),
                        location.getLongitude())).bearing(location.getBearing()).tilt(30).build();
        mMap.animateCamera(CameraUpdateFactory
                .newCameraPosition(currentPlace));
    }

    /**
     * Requests location updates from the FusedLocationApi. Note: we don't call this unless location
     * runtime permission has been granted.
     */
    private void startLocationUpdates() {

        // inicio REQUEST LOCATION
        if ((mSettingsClient!=null)&&(mLocationSettingsRequest!=null)) {
            // Begin by checking if the device has the necessary location settings.
            mSettingsClient.checkLocationSettings(mLocationSettingsRequest)
                    .addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
                        @Override
                        public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                            Log.i(TAG, "All location settings are satisfied.");

                            //noinspection MissingPermission
                            if (ActivityCompat.checkSelfPermission(myContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                return;
                            }
                            mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
                        }
                    })
                    .addOnFailureListener(this, new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            int statusCode = ((ApiException) e).getStatusCode();
                            switch (statusCode) {
                                case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                    Log.i(TAG, "Location settings are not satisfied. Attempting to upgrade " +
                                            "location settings ");
                                    try {
                                        // Show the dialog by calling startResolutionForResult(), and check the
                                        // result in onActivityResult().
                                        ResolvableApiException rae = (ResolvableApiException) e;
                                        rae.startResolutionForResult(Route2Activity.this, REQUEST_CHECK_SETTINGS);
                                    } catch (IntentSender.SendIntentException sie) {
                                        Log.i(TAG, "PendingIntent unable to execute request.");
                                    }
                                    break;
                                case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                    String errorMessage = "Location settings are inadequate, and cannot be " +
                                            "fixed here. Fix in Settings.";
                                    Log.e(TAG, errorMessage);

                                    Toast.makeText(Route2Activity.this, errorMessage, Toast.LENGTH_LONG).show();
                                    mRequestingLocationUpdates = false;
                            }
                        }
                    });
            // fim REQUEST LOCATION
        } else mRequestingLocationUpdates = false;
    }

    /**
     * Removes location updates from the FusedLocationApi.
     */
    private void stopLocationUpdates() {
        // Removing updates needs the client and callback, which exist only once updates were
        // requested.
        if (!mRequestingLocationUpdates) {
            Log.d(TAG, "stopLocationUpdates: updates never requested, no-op.");
            return;
        }

        // It is a good practice to remove location requests when the activity is in a paused or
        // stopped state. Doing so helps battery performance and is especially
        // recommended in applications that request frequent location updates.
        mFusedLocationClient.removeLocationUpdates(mLocationCallback)
                .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        // The flag stays set, so onResume starts the updates again.
                    }
                });
    }

    /**
     * Shows a {@link Snackbar}.
     *
     * @param mainTextStringId The id for the string resource for the Snackbar text.
     * @param listener         The listener associated with the Snackbar action.
     */
    private void showSnackbar(final int mainTextStringId, final View.OnClickListener listener) {
        // Indefinite length: the snackbar stays until its action is tapped or it is swiped away.
        Snackbar.make(findViewById(android.R.id.content),
                getString(mainTextStringId),
                Snackbar.LENGTH_INDEFINITE)
                .setAction(getString(android.R.string.ok), listener).show();
    }

    /**
     * Return the current state of the permissions needed.
     */
    private boolean checkPermissions() {
        // Only fine location counts; coarse location alone is treated as missing.
        int permissionState = ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION);
        return permissionState == PackageManager.PERMISSION_GRANTED;
    }

    private void requestLocationPermissions() {

        // When a rationale is due, the system request waits until the snackbar's OK is tapped;
        // otherwise it is made at once.
        boolean shouldProvideRationale =
                ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.ACCESS_FINE_LOCATION);

        // Provide an additional rationale to the user. This would happen if the user denied the
        // request previously, but didn't check the "Don't ask again" checkbox.
        if (shouldProvideRationale) {
            Log.i(TAG, "Displaying permission rationale to provide additional context.");

            showSnackbar(R.string.permission_rationale,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Request permission
                            ActivityCompat.requestPermissions(Route2Activity.this,
                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                    REQUEST_PERMISSIONS_REQUEST_CODE);
                        }
                    });
        } else {
            Log.i(TAG, "Requesting permission");
            // Request permission. It's possible this can be auto answered if device policy
            // sets the permission in a given state or the user denied the permission
            // previously and checked "Never ask again".
            ActivityCompat.requestPermissions(Route2Activity.this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_PERMISSIONS_REQUEST_CODE);
        }
    }

    /**
     * Offers a recalculation with a persistent snackbar. On OK, horaP is set to now, all fences
     * are removed, and the trip is sent to Route1Activity, which replaces this screen. dataP and
     * horaP are sent only when a route exists, after getNewStartDateTime has moved them forward.
     */
    private void want2Recalc(){

        showSnackbar(R.string.time_out_recalc,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        horaP =new SimpleDateFormat("HH:mm", Locale.UK).format(new Date());

                        unregisterFences();

                        Intent intent1 = new Intent().setClass(myContext, Route1Activity.class);
                        intent1.putExtra("tipo", 13);
                        intent1.putExtra("lat1", lat1);
                        intent1.putExtra("lon1", lon1);
                        intent1.putExtra("morada1", morada1);
                        intent1.putExtra("lat2", lat2);
                        intent1.putExtra("lon2", lon2);
                        intent1.putExtra("morada2", morada2);
                        intent1.putExtra("modosABCM", modosABCM);
                        intent1.putExtra("ops", ops);
                        intent1.putExtra("isDepartureTime", isDepartureTime);
                        intent1.putExtra("tipoPercurso",tipoPercurso);
                        intent1.putExtra("realTimeCalc",realTimeCalc);

                        if (rte!=null) {
                            getNewStartDateTime();
                            intent1.putExtra("dataP", dataP);
                            intent1.putExtra("horaP", horaP);
                            rte=null;
                        }

                        startActivity(intent1);
                        finish();
                    }
                });
    }

    /**
     * Only a route with more than one section changes dataP and horaP: they become now plus the
     * first section's travel time plus 1 minute, so 8 minutes of travel at 10:00 gives 10:09
     * today. With fewer sections, cal is set but both strings keep their values.
     */
    private void getNewStartDateTime() {

        cal= Calendar.getInstance();

        if (dataP != null) {
            String[] datas = dataP.split("-");
            if (datas.length == 3) {
                mYear = Integer.parseInt(datas[2]);
                mMonth = Integer.parseInt(datas[1]);
                mDay = Integer.parseInt(datas[0]);
            }
        }

        if (horaP != null) {
            String[] horas = horaP.split(":");
            if (horas.length > 1) {
                mHour = Integer.parseInt(horas[0]);
                mMinute = Integer.parseInt(horas[1]);
            }
        }

        // ajustar data e hora
        cal.set(mYear, mMonth - 1, mDay, mHour, mMinute);

        // somar à hora do dispositivo a duração da primeira etapa
        if ((rte!=null)&&(rte.RouteSections!=null)&&(rte.RouteSections.length>1)) {

            long diff= rte.RouteSections[0].getTravelTimeInMillis();
            // somar 1 minuto
            diff=diff+60*1000;

            long now= System.currentTimeMillis();
            now=now+diff;

            cal.setTimeInMillis(now);
            horaP =timeformat.format(cal.getTime());
            dataP=dateformat.format(cal.getTime());
        }
    }
    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i(TAG, "onRequestPermissionResult");
        if (requestCode == REQUEST_PERMISSIONS_REQUEST_CODE) {
            // A denial falls through both branches and leaves the map without location or fences.
            if (grantResults.length <= 0) {
                // If user interaction was interrupted, the permission request is cancelled and you
                // receive empty arrays.
                Log.i(TAG, "User interaction was cancelled.");
            } else if ((grantResults[0] == PackageManager.PERMISSION_GRANTED) && (mMap != null)) {
                // The map was set up without the permission: draw it again to start location
                // updates, the fence receiver and the fences.
                mMap.clear();
                setUpMap();
            }
        }
    }

    /**
     * Removes one fence and, once the service confirms, drops its key from FencesKey.
     */
    private void unregisterFence(String key) {

        try {
            Awareness.getFenceClient(this)
                    .updateFences(new FenceUpdateRequest.Builder()
                            .removeFence(key)
                            .build())
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            Log.i(TAG, "Fence was successfully unregistered.");
                            // FencesKey may already be null because unregisterFences clears it,
                            // hence the check.
                            if ((FencesKey!=null)&&(FencesKey.size()>0))
                                FencesKey.remove(key);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Log.e(TAG, "Fence could not be unregistered: " + e);
                        }
                    });
        } catch (Exception e) {}
    }

    /**
     * Sends a removal for every listed key and sets the list to null without waiting for the
     * results; failures are only logged, and a later buildOutput starts a new list.
     */
    private void unregisterFences(){
        try {
            if ((FencesKey != null) && (FencesKey.size() > 0)) {
                for (int i = 0; i < FencesKey.size(); i++) {
                    String key = FencesKey.get(i);
                    Awareness.getFenceClient(this).updateFences(new FenceUpdateRequest.Builder()
                            .removeFence(key)
                            .build())
                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {
                                    Log.i(TAG, "Fence was successfully unregistered.");
                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    Log.e(TAG, "Fence could not be unregistered: " + e);
                                }
                            });
                }
                FencesKey = null;
            }
        } catch (Exception e) {}
    }

    /**
     * Routes fence broadcasts by key. A TRUE on the exit key removes that fence and offers
     * recalculation. A TRUE on a step key removes it and shows that step if it is ahead of the
     * current one. A "KEY_PARTIDA" state is only logged. Any exception, such as a key that does
     * not parse, is swallowed.
     */
    public class RouteFenceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {

                FenceState fenceState = FenceState.extract(intent);

                if (TextUtils.equals(fenceState.getFenceKey(), "KEY_PARTIDA")) {
                    switch (fenceState.getCurrentState()) {
                        case FenceState.TRUE:
                            Log.i(TAG, "Partida");

                            break;
                        case FenceState.FALSE:
                            Log.i(TAG, "Not Partida");

                            break;
                        case FenceState.UNKNOWN:
                            Log.i(TAG, "fence is in an unknown state.");
                            break;
                    }
                } else if (fenceState.getFenceKey().contains(EXIT_FENCE_AFTER_TIME_KEY)) {
                    switch (fenceState.getCurrentState()) {
                        case FenceState.TRUE:
                            Log.i(TAG, fenceState.getFenceKey() + " - step: " + fenceState.getFenceKey().substring(25));

                            unregisterFence(fenceState.getFenceKey());

                            want2Recalc();
                            break;
                        case FenceState.FALSE:
                            Log.i(TAG, "Not EXIT_FENCE_AFTER_TIME_KEY");
                            break;
                        case FenceState.UNKNOWN:
                            Log.i(TAG, "fence is in an unknown state.");
                            break;
                    }
                } else if (fenceState.getFenceKey().contains(FENCE_KEY)) {
                    switch (fenceState.getCurrentState()) {
                        case FenceState.TRUE:
                            // substring(9) leaves the step number: "fence_key3" gives "3", and
                            // showStep(3) runs only when step is below 3. Step 1 has the exit
                            // fence, so these keys start at 2.
                            Log.i(TAG, fenceState.getFenceKey() + " - step: " + fenceState.getFenceKey().substring(9));

                            unregisterFence(fenceState.getFenceKey());

                            String snumber = fenceState.getFenceKey().substring(9);
                            int number = Integer.parseInt(snumber);
                            if (number > step) {
                                showStep(number);
                            }
                            break;
                        case FenceState.FALSE:
                            Log.i(TAG, "Not FENCE_KEY");
                            break;
                        case FenceState.UNKNOWN:
                            Log.i(TAG, "fence is in an unknown state.");
                            break;
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Shows a modal tooltip on myView when SqlData.showHelp allows it for this view on the
     * "Route1" screen; a tap inside dismisses it and runs dismissListener. has_close picks the
     * custom layout, and the other form caps the width.
     */
    private void checkHelpStatus(View myView, int align, String helpLabel, boolean has_close, SimpleTooltip.OnDismissListener dismissListener) {

        boolean mostraHelp = false;
        SqlData sqlData = new SqlData(myContext);
        if (sqlData.showHelp(myView, "Route1"))
            mostraHelp = true;

        if (mostraHelp) {
            if (has_close) {
                SimpleTooltip tooltip = new SimpleTooltip.Builder(this)
                        .anchorView(myView)
                        .text(helpLabel)
                        .gravity(align)
                        .animated(true)
                        .transparentOverlay(false)
                        .dismissOnOutsideTouch(false)
                        .dismissOnInsideTouch(true)
                        .modal(true)
                        .onDismissListener(dismissListener)
                        .contentView(R.layout.tooltip_custom, R.id.tv_text)
                        .build();
                tooltip.show();
            } else {
                SimpleTooltip tooltip = new SimpleTooltip.Builder(this)
                        .anchorView(myView)
                        .text(helpLabel)
                        .gravity(align)
                        .animated(true)
                        .maxWidth(R.dimen.simpletooltip_max_width)
                        .transparentOverlay(false)
                        .dismissOnOutsideTouch(false)
                        .dismissOnInsideTouch(true)
                        .modal(true)
                        .onDismissListener(dismissListener)
                        .build();
                tooltip.show();
            }
        }

        sqlData.close();
    }
    /**
     * Hides the progress bar, when present, and shows msg as a long toast.
     */
    public void alert(String msg) {
        if (progressBar!=null)
            progressBar.setVisibility(View.GONE);
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
    }
}
