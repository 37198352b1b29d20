/*
 * Lets the user pick one point on a Google map and then either returns it or starts route planning
 * with it. onCreate reads the extras and asks for the map, and onMapReady centres the camera. Each
 * map tap moves the single marker, enables the choose button and starts FetchAddressIntentService,
 * whose answer reaches AddressResultReceiver and replaces the placeholder address. escolhe then
 * builds the result, or the Route1Activity intent, from latP/lonP/moradaP and the ends passed in,
 * and finishes.
 */
package pt.dravalor.transporlis2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Picks a point by tapping the map. tipo below 3 (home/work) returns it as lat1/lon1/morada1/tipo.
 * tipo 6, 7 and 8 open Route1Activity with the point as destination (6, 8) or origin (7), passing
 * the other end on with the keys Route1Activity reads for that tipo.
 */
public class MapaActivity extends AppCompatActivity implements OnMapReadyCallback, GoogleMap.OnMapClickListener {

    private final Context myContext = this;
    private GoogleMap mMap;
    private AddressResultReceiver mResultReceiver;

    /**
     * The extras are all read, but lat01/lon01/morada01 are used only for tipo 8,
     * lat02/lon02/morada02 only for 7, and lat1/lon1/morada1 for the remaining tipo values and for
     * the starting camera.
     */
    int tipo = 0;
    double lat1 = 0, lon1 = 0;
    String morada1 = "";
    double lat01 = 0, lon01 = 0;
    String morada01 = "";
    double lat02 = 0, lon02 = 0;
    String morada02 = "";
    // the picked point
    double latP = 0, lonP = 0;
    String moradaP = "";

    TextView tvMorada;
    Button btEscolher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mapa);

        setTitle(R.string.mapa_titulo);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            tipo = extras.getInt("tipo", 0);
            lat1 = extras.getDouble("lat1", 0);
            lon1 = extras.getDouble("lon1", 0);
            morada1 = extras.getString("morada1", "");
            lat01 = extras.getDouble("lat01", 0);
            lon01 = extras.getDouble("lon01", 0);
            morada01 = extras.getString("morada01", "");
            lat02 = extras.getDouble("lat02", 0);
            lon02 = extras.getDouble("lon02", 0);
            morada02 = extras.getString("morada02", "");
        }

        tvMorada = findViewById(R.id.tvMorada);
        btEscolher = findViewById(R.id.btEscolher);
        // Disabled until the first tap, so escolhe never runs with the unset 0,0 point.
        btEscolher.setEnabled(false);
        btEscolher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                escolhe();
            }
        });

        // Created with a Handler on the main thread, so onReceiveResult runs on the UI thread and
        // may update tvMorada.
        mResultReceiver = new AddressResultReceiver(new Handler());

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        if (mapFragment != null) {
            mapFragment.getMapAsync(this);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        mMap.getUiSettings().setZoomControlsEnabled(true);
        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.setOnMapClickListener(this);
        // Both coordinates must be non-zero to centre on lat1/lon1 at street zoom 16; otherwise a
        // fixed point is shown at zoom 11.
        if (lat1 != 0 && lon1 != 0) {
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat1, lon1), 16));
        } else {
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(38.694497, -9.216143), 11));
        }
    }

    @Override
    public void onMapClick(LatLng latLng) {
        latP = latLng.latitude;
        lonP = latLng.longitude;
        // Placeholder text until the geocoder answers; if escolhe runs first, or the lookup fails,
        // this text is what is passed on.
        moradaP = getString(R.string.mapa_local);
        // clear removes every marker, so only the latest tap is marked.
        mMap.clear();
        mMap.addMarker(new MarkerOptions().position(latLng).title(getString(R.string.mapa_local))
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin)));
        tvMorada.setText(moradaP);
        btEscolher.setEnabled(true);

        Location location = new Location("gps");
        location.setLatitude(latP);
        location.setLongitude(lonP);
        // A new lookup per tap; the IntentService handles them in order, so after several quick
        // taps the last answer to arrive is for the last tap.
        Intent intent = new Intent(myContext, FetchAddressIntentService.class);
        intent.putExtra(Constants.RECEIVER, mResultReceiver);
        intent.putExtra(Constants.LOCATION_DATA_EXTRA, location);
        startService(intent);
    }

    private void escolhe() {
        // tipo 0, 1 and 2 return the point to the caller as a result instead of starting a screen.
        if (tipo < 3) {
            Intent intent = new Intent();
            intent.putExtra("lat1", latP);
            intent.putExtra("lon1", lonP);
            intent.putExtra("morada1", moradaP);
            intent.putExtra("tipo", tipo);
            setResult(Activity.RESULT_OK, intent);
        } else {
            Intent intent = new Intent().setClass(myContext, Route1Activity.class);
            intent.putExtra("tipo", tipo);
            // Example: tipo 7 sends the tapped point as lat1/lon1/morada1 and passes
            // lat02/lon02/morada02 on under the same keys.
            if (tipo == 7) {
                intent.putExtra("lat1", latP);
                intent.putExtra("lon1", lonP);
                intent.putExtra("morada1", moradaP);
                intent.putExtra("lat02", lat02);
                intent.putExtra("lon02", lon02);
                intent.putExtra("morada02", morada02);
            } else if (tipo == 8) {
                intent.putExtra("lat01", lat01);
                intent.putExtra("lon01", lon01);
                intent.putExtra("morada01", morada01);
                intent.putExtra("lat2", latP);
                intent.putExtra("lon2", lonP);
                intent.putExtra("morada2", moradaP);
            } else {
                // Any other tipo of 3 or more, 6 among them, pairs the incoming lat1/lon1/morada1
                // as origin with the tapped point as lat2/lon2/morada2.
                intent.putExtra("lat1", lat1);
                intent.putExtra("lon1", lon1);
                intent.putExtra("morada1", morada1);
                intent.putExtra("lat2", latP);
                intent.putExtra("lon2", lonP);
                intent.putExtra("morada2", moradaP);
            }
            startActivity(intent);
        }
        // Finishes in both branches, so the map is not left on the back stack.
        finish();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    private class AddressResultReceiver extends ResultReceiver {
        AddressResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            if (resultCode == Constants.SUCCESS_RESULT) {
                // Address lines arrive joined by "\n" and are shown on one line, so "A\nB" becomes
                // "A, B". A failure result changes nothing, and the placeholder stays.
                moradaP = resultData.getString(Constants.RESULT_DATA_KEY).replaceAll("\n", ", ");
                tvMorada.setText(moradaP);
            }
        }
    }
}
