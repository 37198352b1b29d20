/*
 * Shows one event's details, with its place on a map and buttons leading to street view and to a
 * route screen. onCreate reads the event id and an optional origin from the intent, asks for the
 * map asynchronously and queues a Volley request tagged EventDetail, which onDestroy cancels. The
 * event result and map readiness can arrive in either order, so they meet through shared fields.
 * getEventResultList stores the event coordinates and tries addMarkers, which draws only once
 * isMapReady is set; setUpMap adds the marker itself if mrkAdded shows it is not yet placed.
 * Marker and map taps show or hide the street view button.
 */
package pt.dravalor.transporlis2;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;

public class EventosDetailActivity extends AppCompatActivity implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener, GoogleMap.OnMapClickListener {
    ProgressBar progressBar;
    int id;
    private final Context myContext = this;
    /**
     * Position of the last tapped marker, passed to street view. A map tap resets it to 0.
     */
    private double mLat, mLon;

    // Google Map
    private GoogleMap mMap;
    /**
     * Set by setUpMap after its first camera move. Until it is true, addMarkers draws nothing.
     */
    private boolean isMapReady;
    /**
     * Becomes 1 once a marker has been placed, so setUpMap does not add a second marker for the
     * same event.
     */
    private int mrkAdded;
    private String mrkTitle;


    /**
     * The event position from the result. It stays 0 until a located event arrives, and setUpMap
     * and the route button read 0 as no location.
     */
    double lat, lon;
    /**
     * The origin passed in by the caller, forwarded to the route screen as the start point.
     */
    private double lat1, lon1;
    private String morada1, morada2;

    ImageButton btSV;
    Button btLink;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eventos_detail);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            id = extras.getInt("id");
            lat1 = extras.getDouble("lat");
            lon1 = extras.getDouble("lon");
            morada1 = extras.getString("morada");
        }

        progressBar = findViewById(R.id.pbar);

        isMapReady = false;
        mrkAdded = 0;
        setUpMapIfNeeded();

        getEvent();

        btSV = findViewById(R.id.bt_streetview);
        btSV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent intent = new Intent().setClass(myContext, StreetViewActivity.class); // listener to different activity
                    // Coordinates are sent only after a marker tap has set them. Otherwise street
                    // view starts with no position extras.
                    if (mLat != 0 && mLon != 0) {
                        intent.putExtra("parentAct","EventosDetailAct");
                        intent.putExtra("lat1", mLat);
                        intent.putExtra("lon1", mLon);
                    }
                    startActivity(intent);
                } catch (Exception e) {
                }

            }
        });

        btLink = findViewById(R.id.btLink);
        btLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent intent = new Intent().setClass(myContext, Route1Activity.class); // listener to different activity
                    // The check is on the event position, but the origin is sent along with it
                    // even when it is 0. When the event has no position, the route screen gets no
                    // extras at all.
                    if (lat != 0 && lon != 0) {
                        intent.putExtra("lat1", lat1);
                        intent.putExtra("lon1", lon1);
                        intent.putExtra("morada1", morada1);
                        intent.putExtra("lat2", lat);
                        intent.putExtra("lon2", lon);
                        intent.putExtra("morada2", morada2);
                        intent.putExtra("tipo", 14);
                    }
                    startActivity(intent);
                } catch (Exception e) {
                }
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (AppSingleton.getInstance(this).getRequestQueue() != null) {
            // This must use the same "EventDetail" tag as getEvent, or the request survives the
            // screen.
            AppSingleton.getInstance(this).cancelPendingRequests("EventDetail");
        }
    }

    @Override
    public AssetManager getAssets() {
        // Returns the asset manager of getResources(), so assets come from the same Resources
        // object as the rest of the screen.
        return getResources().getAssets();
    }

    private void getEvent() {
        try {
            // Start Loading Message
            if (progressBar != null) progressBar.setVisibility(View.VISIBLE);

            // Sends the event id from the intent as text, or 0 when no extras were passed.
            StringRequest stringRequest = Services.GetEventDetail(myContext, String.valueOf(id));

            AppSingleton.getInstance(this).addToRequestQueue(stringRequest, "EventDetail");
        } catch (Exception e) {

            Log.d("Error: ", e.getMessage());
        }
    }

    public void getEventResultList(Event dto) {
        if (progressBar != null) progressBar.setVisibility(View.GONE);
        if (dto != null) {
            TextView tvTitulo = findViewById(R.id.tv_EventTitulo);
            tvTitulo.setText(dto.title);

            // The list-style date text takes priority over the single event date when it is
            // present.
            if (dto.dates != null)
                ((TextView) findViewById(R.id.tv_EventData)).setText(dto.dates);
            else
                ((TextView) findViewById(R.id.tv_EventData)).setText(dto.eventdate);

            ((TextView) findViewById(R.id.tv_EventLocal)).setText(dto.nameplace);

            String iso = getResources().getConfiguration().locale.getLanguage();

            WebView wv = findViewById(R.id.wvEventBody);
            // Any language code that contains PT after upper-casing picks Portuguese. A Portuguese
            // locale with an empty Portuguese text leaves the web view unchanged, while other
            // locales fall back from English to Portuguese.
            if (iso.toUpperCase().contains("PT")) {
                if (dto.descriptionPT != null && dto.descriptionPT.length() > 0) {
                    // The HTML is loaded with a null base URL and an inline-styled transparent
                    // body, so the view's own transparent background shows through.
                    wv.loadDataWithBaseURL(null,"<body style=\"display: flex; color:#353268; " +
                                    "background-color:transparent\">" +dto.getEventWithLinkPT()+ "</body>"
                            , "text/html", "utf-8", null);
                    wv.setBackgroundColor(Color.TRANSPARENT);

                }
            } else {
                if (dto.descriptionEN != null && dto.descriptionEN.length() > 0) {
                    wv.loadDataWithBaseURL(null,"<body style=\"display: flex; color:#353268; " +
                                    "background-color:transparent\">" +dto.getEventWithLinkEN()+ "</body>"
                            , "text/html; charset=utf-8", "utf-8", null);
                    wv.setBackgroundColor(Color.TRANSPARENT);
                } else {
                    if (dto.descriptionPT != null && dto.descriptionPT.length() > 0) {
                        wv.loadDataWithBaseURL(null,"<body style=\"display: flex; color:#353268; " +
                                        "background-color:transparent\">" +
                                        dto.getEventWithLinkPT() +
                                        "</body>"
                                , "text/html; charset=utf-8", "utf-8", null);
                        wv.setBackgroundColor(Color.TRANSPARENT);
                    }
                }
            }
            TextView tvLink = findViewById(R.id.tvLink);
            tvLink.setText(dto.link);
            // The route button is shown; the location check below hides it for an event without
            // a place.
            findViewById(R.id.btLink).setVisibility(View.VISIBLE);

            ImageView image = findViewById(R.id.ivPic);
            if (dto.logo != null) {
                GlideApp.with(this).load(dto.logo).into(image);
                image.setVisibility(View.VISIBLE);
            } else

                image.setVisibility(View.GONE);

            // Only a positive latitude counts as a location. Otherwise the route button is hidden
            // again, and no marker or coordinates are set.
            if (dto.location != null && dto.location.Lat>0) {
                lat = dto.location.Lat;
                lon = dto.location.Lon;
                mrkTitle = dto.title;
                // If the map is not ready yet, this call draws nothing. setUpMap then places the
                // marker later from the stored lat, lon and mrkTitle.
                addMarkers(lat, lon, String.valueOf(dto.id), mrkTitle);
                morada2 = dto.title;
            } else
                btLink.setVisibility(View.GONE);

        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.noResults), Toast.LENGTH_LONG).show();


        }
    }

    public void addMarkers(final double lati, final double longi, String ID, String title) {
        BitmapDescriptor icon = null;
        if (mMap != null) {

            // Needs both the map object and the ready flag. Before onMapReady and setUpMap have
            // run, the call does nothing and mrkAdded stays 0.
            if (isMapReady) {
                icon = BitmapDescriptorFactory.fromResource(R.drawable.baseline_room_black_36);
                LatLng addrco = new LatLng(lati,longi);
                mMap.addMarker(new MarkerOptions().position(addrco)
                        .title(title)
                        .snippet(title)
                        .icon(icon));
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lati, longi), 16));
                mrkAdded = 1;
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        if (mMap != null) {
            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            mMap.setTrafficEnabled(false);
            mMap.setIndoorEnabled(true);
            mMap.setBuildingsEnabled(true);
            // Desativar os controlos de zoom do mapa
            mMap.getUiSettings().setZoomControlsEnabled(false);
            // Desativar o mapa toolbar do Google Maps
            mMap.getUiSettings().setMapToolbarEnabled(false);

            // Handle click
            mMap.setOnMapClickListener(this);
            mMap.setOnMarkerClickListener(this);
            setUpMap();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs again on every resume, but the map is requested only while mMap is still null, so a
        // ready map is not requested twice.
        setUpMapIfNeeded();
    }


    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            // Try to obtain the map from the SupportMapFragment.
            FragmentManager fm = getSupportFragmentManager();
            SupportMapFragment sFrag = (SupportMapFragment) fm.findFragmentById(R.id.mapEvento);
            sFrag.getMapAsync(this);

        }
    }


    private void setUpMap() {
        // If the event result came first, the camera centres on it and the marker is added unless
        // addMarkers already placed it. Otherwise the camera centres on a fixed default point and
        // waits for the result. That result then draws the marker itself, because isMapReady is
        // now true.
        if (lat != 0 && lon != 0) {
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat,
                    lon), 16));
            isMapReady = true;

            if (mrkAdded != 1) {
                addMarkers(lat, lon, "0", mrkTitle);
            }
        } else {
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(38.733709,
                    -9.145184), 16));
            isMapReady = true;

        }
    }


    /**
     * Clearing mLat and mLon means a later street view launch carries no position until another
     * marker is tapped.
     */
    public void hideSVbutton() {
        mLat = 0;
        mLon = 0;
        btSV.setVisibility(View.GONE);
    }

    @Override
    public void onMapClick(LatLng latLng) {

        hideSVbutton();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        if (marker == null)
            return false;

        mLat = marker.getPosition().latitude;
        mLon = marker.getPosition().longitude;
        btSV.setVisibility(View.VISIBLE);

        // Returning false keeps the map's default marker handling, such as showing the title,
        // after the button appears.
        return false;
    }

    public void alert(String msg) {
        if (progressBar != null) progressBar.setVisibility(View.GONE);
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Shows the tooltip only when the local help store says this view's tip on this screen should
     * appear, then closes the store.
     */
    private void checkHelpStatus(View view, int gravity, String text) {

        SqlData DB = new SqlData(myContext);
        boolean showtip = DB.showHelp(view, "EventosDetail");

        if (showtip) {
            SimpleTooltip tooltip = new SimpleTooltip.Builder(this)
                    .anchorView(view)
                    .text(text)
                    .gravity(gravity)  // gravity ex. Gravity.END
                    .animated(true)
                    .maxWidth(R.dimen.simpletooltip_max_width)
                    .transparentOverlay(false)
                    .build();
            tooltip.show();
        }

        DB.close();

    }
}
