/*
 * Shows the upcoming departures at one transit stop in a list, with a map that marks the stop.
 * onCreate reads the stop, operator and line codes from the launching Intent, asks for the map
 * asynchronously and, when a stop code is present, queues the timetable request.
 * getStopTimetableResultList takes the parsed timetable, fills the list and places the stop
 * marker. If the map is not ready yet, it keeps the timetable in paragemTT so that setUpMap can
 * replay it. Tapping the marker shows a StreetView button that carries the marker's coordinates,
 * tapping the map hides it, and tapping a row opens that line's timetable.
 */
package pt.dravalor.transporlis2;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class HorariosParagemActivity extends AppCompatActivity implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener, GoogleMap.OnMapClickListener{

    /**
     * The activity itself, kept as a field so the anonymous listeners below can pass it where a
     * Context is needed.
     */
    private final Context myContext = this;

    private String codPar;
    private String parNome;
    private String opNome;
    private String opSigla;
    private String carrNome;
    private String carrN;
    private int codOp;
    private int codCarr;
    private int modo;
    private int tipo;

    /**
     * Coordinates of the last tapped marker. Both are reset to 0 by a map tap, and 0 on either
     * axis makes the StreetView button start without coordinates.
     */
    private double mLat;
    private double mLon;

    double[] bbox = {0,0,0,0};

    ImageView ivModoT;
    ImageView ivborder0;
    TextView tvNcarr0;
    ImageButton btSV;

    private List<StopTime> lstimes_col;
    private RecyclerView rvParagem;
    private StopHorariosAdapter ls_arrayAdapter;
    ProgressBar progressBar;

    private GoogleMap mMap;
    private boolean isMapReady;
    /**
     * Timetable that arrived before the map was ready. setUpMap replays it and then clears it.
     */
    private StopTimetable paragemTT;

    /**
     * Chooses the Up navigation target in getParentActivityIntentImpl; only "StopsAct" is treated
     * specially.
     */
    private String parentAct;
    /**
     * Origin point and address received from the caller. They are passed on to the line timetable
     * only when both coordinates are non-zero.
     */
    private double lat1 = 0;
    private double lon1 = 0;
    private String morada1 = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_horarios_paragem);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        ivModoT = findViewById(R.id.ivModoT);

        //Parametros de entrada:
        Bundle extras = getIntent().getExtras();
        // With no extras, codPar stays null, so no database lookup and no request happen, and the
        // list stays empty.
        if (extras != null) {
            parentAct = extras.getString("parentAct");
            codPar = extras.getString("codPar");
            parNome = extras.getString("parNome");
            codOp = extras.getInt("codOp", 0);
            codCarr = extras.getInt("codCarr", 0);
            opNome = extras.getString("opNome");
            carrNome = extras.getString("carrNome");
            carrN = extras.getString("carrN");
            modo = extras.getInt("modo", 0);
            tipo = extras.getInt("tipo", 0);

            lat1 = extras.getDouble("lat1", 0);
            lon1 = extras.getDouble("lon1", 0);
            morada1 = extras.getString("morada1", "");
        }

        ivModoT.setColorFilter(ContextCompat.getColor(myContext, R.color.light_grey), PorterDuff.Mode.SRC_ATOP);

        //Mapa
        isMapReady = false;
        // isMapReady stays false until setUpMap runs. A timetable that arrives before then gets its
        // marker and camera move from setUpMap.
        setUpMapIfNeeded();

        //RecyclerView
        rvParagem = findViewById(R.id.rvHorarioParagem);
        // A vertical list with a divider line between rows.
        RecyclerView.LayoutManager mLayoutMgr = new LinearLayoutManager(this);
        rvParagem.setLayoutManager(mLayoutMgr);
        rvParagem.addItemDecoration(new DividerItemDecoration(myContext, DividerItemDecoration.VERTICAL));
        progressBar = findViewById(R.id.pbar);

        ((TextView) findViewById(R.id.tvNomePar)).setText(parNome);

        //--------------------------------------------------------------------------------------------------------
        if (codPar != null && codPar.length()> 1){
            // The operator abbreviation is read from the local database, which is closed again
            // right after the lookup.
            SqlData dh = new SqlData(myContext);
            opSigla = dh.getOpSigla(codOp);
            dh.close();

            ((TextView) findViewById(R.id.tvNomeOperador)).setText(opSigla);

            getParagemTT();
        }

        //------- StreetView Button ----------------------------------------------------------------------------
        btSV = findViewById(R.id.bt_streetviewH);
        btSV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intentSV = new Intent().setClass(myContext, StreetViewActivity.class);

                    //let's call up the StreetView activity.
                    if (mLat != 0 && mLon != 0) {
                        intentSV.putExtra("parentAct", "HorariosParagemAct");
                        intentSV.putExtra("lat1", mLat);
                        intentSV.putExtra("lon1", mLon);
                    }
                    startActivity(intentSV);
                }
                catch (Exception e) {
                }
            }
        });
        //------------------------------------------------------------------------------------------------------

    }

    /**
     * Asks the server for this stop's timetable from the current local date and time onward.
     * Operator and line codes of 0 or less are sent as "0". The request tag must match the one
     * cancelled in onDestroy.
     */
    private void getParagemTT() {
        // consultar servidor:
        if (codPar != null && codPar.length() > 1) {

            // Codes of 0 or less are sent as "0"; for example, -1 becomes "0" and 7 becomes "7".
            String strcodOp = (codOp > 0) ? String.valueOf(codOp) : "0";
            String strcodCarr = (codCarr > 0) ? String.valueOf(codCarr) : "0";

            if (progressBar != null)  progressBar.setVisibility(View.VISIBLE);

            Calendar cal = Calendar.getInstance();
            // Locale.UK and the 24-hour "HH" pattern keep the digits and separators independent of
            // the device locale, so five past two in the afternoon is sent as "14:05".
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.UK);
            SimpleDateFormat sdftime = new SimpleDateFormat("HH:mm", Locale.UK);
            String refDate = sdf.format(cal.getTime());
            String refTime = sdftime.format(cal.getTime());

            StringRequest strReq = Services.getStopTimetable(myContext, strcodOp, strcodCarr, codPar, refDate, refTime);

            // Add the request to the RequestQueue.
            AppSingleton.getInstance(this).addToRequestQueue(strReq, "HorarioParagem");
        }
    }

    /**
     * Handles a parsed timetable: it hides the spinner and shows a toast for a null result. With
     * the map ready, it adds the stop marker and animates to zoom 18; otherwise it stores the
     * result for setUpMap. A new adapter is built on each call, so a replay from setUpMap rebuilds
     * the same list.
     */
    public void getStopTimetableResultList(StopTimetable resultList) {

        if (progressBar != null) progressBar.setVisibility(View.GONE);

        if (resultList != null ) {

            //preencher marcador no mapa
            String parName = resultList.Name;
            String subTitulo = resultList.getNomeParOp();
            BitmapDescriptor icon;

            // Both checks are needed: mMap is set before setUpMap flips isMapReady.
            if (mMap != null && isMapReady) {
                try {
                    icon = BitmapDescriptorFactory.fromResource(R.drawable.step);
                    LatLng latLng = new LatLng(resultList.Lat, resultList.Lon);
                    mMap.addMarker(new MarkerOptions().position(latLng)
                            .title(parName)
                            .snippet(subTitulo)
                            .icon(icon));
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(resultList.Lat, resultList.Lon), 18); // Zoom=18
                    mMap.animateCamera(cameraUpdate);
                }
                catch (Exception ignore){
                }
            } else paragemTT = resultList;

            // setUpMap also reads this field, so a non-null value stops it from moving the camera
            // to the default city view.
            lstimes_col = resultList.StopTimeLines;
            if (lstimes_col != null) {

                // A row tap opens that line's timetable, passing the row's operator, line, mode,
                // type and time together with this stop's code and name.
                ls_arrayAdapter = new StopHorariosAdapter(this, lstimes_col, new StopHorariosAdapter.ItemListener() {
                    @Override
                    public void onItemClick(StopTime item) {

                        Intent intentH = new Intent().setClass(myContext, HorariosCarreiraActivity.class);
                        intentH.putExtra("codOp", item.OpId);
                        intentH.putExtra("codCarr", item.LineId);
                        intentH.putExtra("opNome", item.OpName);
                        intentH.putExtra("carrNome", item.getCarrNome());
                        intentH.putExtra("carrN", item.getCarrNum());
                        intentH.putExtra("modo", item.getModoInt());
                        intentH.putExtra("tipo", item.getType());
                        intentH.putExtra("codPar", codPar);
                        intentH.putExtra("parNome", parNome);
                        intentH.putExtra("horaPar", item.getHora());
                        if (lat1 != 0 && lon1 != 0) {
                            intentH.putExtra("lat1", lat1);
                            intentH.putExtra("lon1", lon1);
                            intentH.putExtra("morada1", morada1);
                        }
                        startActivity(intentH);
                    }
                });

                rvParagem.setAdapter(ls_arrayAdapter);
                ls_arrayAdapter.notifyDataSetChanged();

            } else {
                // A timetable without rows leaves any earlier adapter in place and only shows the
                // no-results message.
                Toast.makeText(getApplicationContext(), getString(R.string.noResults), Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.noResults), Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        // Called once getMapAsync has the map; it configures the map and routes map and marker
        // taps to this activity before setUpMap runs.
        mMap = googleMap;

        if(mMap != null) {
            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            mMap.setTrafficEnabled(false);
            mMap.setIndoorEnabled(true);
            mMap.setBuildingsEnabled(true);
            mMap.getUiSettings().setZoomControlsEnabled(false);
            mMap.getUiSettings().setMapToolbarEnabled(false);
            mMap.setOnMapClickListener(this);
            mMap.setOnMarkerClickListener(this);

            setUpMap();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Requests the map again only while mMap is still null; once it is set, this does nothing.
        setUpMapIfNeeded();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels only requests tagged "HorarioParagem". The request is issued only in onCreate,
        // so it is kept while the screen is stopped.
        if (AppSingleton.getInstance(this).getRequestQueue() != null){
            AppSingleton.getInstance(this).cancelPendingRequests("HorarioParagem");
        }
    }

    /**
     * getMapAsync later calls onMapReady on this activity, which sets mMap.
     */
    private void setUpMapIfNeeded() {
        // precisa de fazer verificação da API do google para aparecer o mapa
        if (mMap == null) { // Check if we were successful in obtaining the map.
            ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapParagem)).getMapAsync(this);
        }
    }

    private void setUpMap() {

        // Without timetable rows yet, the camera starts on a city-wide view at zoom 11. Otherwise
        // the stop marker's camera move is left in charge.
        if(lstimes_col == null) {
            try {
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(38.694497, -9.216143), 11)); //Lisboa
            }
            catch (Exception ignore){}
        }

        isMapReady = true;
        // A timetable that arrived before the map is shown again, now with its stop marker and camera move.
        if (paragemTT != null) {
            // Cleared before the replay, so a second setUpMap call cannot add the marker again.
            StopTimetable tt = paragemTT;
            paragemTT = null;
            getStopTimetableResultList(tt);
        }
    }

    /**
     * Clears the remembered marker coordinates along with hiding the button, so a later StreetView
     * tap cannot reuse an old position.
     */
    public void hideSVbutton() {
        mLat = 0;
        mLon = 0;
        btSV.setVisibility(View.GONE);
    }

    /**
     * Hides the spinner as well as showing the message, so a pending load does not leave the
     * spinner running.
     */
    public void alert(String msg){
        if (progressBar != null)  progressBar.setVisibility(View.GONE);
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onMapClick(LatLng point) {
        hideSVbutton();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning false keeps the map's default marker behaviour of centring on the marker and
        // opening its info window.
        if (marker == null) return false;
        mLat = marker.getPosition().latitude;
        mLon = marker.getPosition().longitude;
        btSV.setVisibility(View.VISIBLE);
        return false;
    }


    /**
     * Both Up paths build the same intent, so the toolbar arrow and system Up behave alike.
     */
    @Override
    public Intent getSupportParentActivityIntent() {
        return getParentActivityIntentImpl();
    }

    @Override
    public Intent getParentActivityIntent() {
        return getParentActivityIntentImpl();
    }

    /**
     * parentAct "StopsAct" leads to the stops screen; any other value, null included, leads to the
     * line timetable screen. CLEAR_TOP with SINGLE_TOP reuses an existing instance on the back
     * stack and removes the screens above it.
     */
    private Intent getParentActivityIntentImpl() {
        Intent i;

        if (parentAct != null && parentAct.equals("StopsAct")) {
            i = new Intent(this, StopsActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        } else {
            i = new Intent(this, HorariosCarreiraActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }

        return i;
    }
}
