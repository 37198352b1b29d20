/*
 * Shows one alert's details and places it on a Google map, adding either nearby road restrictions
 * from a GeoJSON feed or the route of a line. onCreate reads the alert id and type from the
 * intent, starts the detail request and asks for the map asynchronously. The two can finish in
 * either order, so the alert's position and texts are kept in fields, and the marker is added by
 * whichever of getAlertsResultList or setUpMap runs once both are available. Alerts without
 * coordinates but with a positive id load today's timetable instead; its segments become route and
 * stop strings that drawRoute parses back into polylines, markers and a camera box. Tapping a
 * marker enables a Street View button for that position, and tapping the map hides it.
 */
package pt.dravalor.transporlis2;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.data.geojson.GeoJsonFeature;
import com.google.maps.android.data.geojson.GeoJsonLayer;
import com.google.maps.android.data.geojson.GeoJsonLineString;
import com.google.maps.android.data.geojson.GeoJsonLineStringStyle;
import com.google.maps.android.data.geojson.GeoJsonPointStyle;
import com.google.maps.android.data.geojson.GeoJsonPolygonStyle;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Registers itself as the map's ready, marker-click and map-click listener through getMapAsync and
 * onMapReady.
 */
public class AlertsDetailActivity extends AppCompatActivity implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener, GoogleMap.OnMapClickListener {
	
	private final Context 	myContext = this;
	private GoogleMap 		mMap;
	/**
	 * Position handed to Street View; set by a marker tap and reset to 0 by a map tap, where 0
	 * means no position chosen.
	 */
	private double 			mLat;
	private double 			mLon;
	private double 			lat1;
	private double 			lon1;
	/**
	 * Alert id from the intent; a marker whose id string equals this value gets the location icon
	 * instead of the point icon.
	 */
	int 					id;
	/**
	 * Alert position kept after the detail arrives, so setUpMap can still add the marker if the
	 * map becomes ready later; 0 means no coordinates yet.
	 */
	double 		    		lat;
	double 					lon;
	private String 			tipo;
	private String 			tit;
	private String 			desc;
	/**
	 * Set only in setUpMap, after the first camera move; both addMarkers overloads draw nothing
	 * while it is false.
	 */
	private boolean 		isMapReady;
	/**
	 * Becomes 1 once the alert's own marker or any other marker has been added, which stops
	 * setUpMap from adding the alert marker a second time.
	 */
	private int 			mrkAdded;
	private final String 	mGeoJsonUrl = "https://www.transit-portal.example/CMLGeoJson.ashx";
	private GeoJsonLayer	mLayer;
	Button 					btLink;
	ImageButton 			btSV;
	/**
	 * Route extent as {min lon, min lat, max lon, max lat}, grown by createBbox; a zero entry
	 * counts as not yet set.
	 */
	double[] 				bbox ={0,0,0,0}; 
	/**
	 * Encoded route built by buildOutput and read by addRoute, in the form {[<n>lon lat;lon
	 * lat;]...} per segment.
	 */
	private StringBuilder 	rota;
	/**
	 * Encoded stops built by buildOutput and read by addStops, one [lon§lat§id§name] group per
	 * stop.
	 */
	private StringBuilder 	rota_pnts;
	private ArrayList<ParagensCarreira> lseg_col;
	ProgressBar 			progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alerts_detail);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayUseLogoEnabled(false);
		// Without extras, id stays 0 and tipo stays null, so the request below is sent with "0"
		// and null as its arguments.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			id = extras.getInt("id");
			tipo = extras.getString("tipo");
		}
		progressBar = findViewById(R.id.pbar);
		isMapReady=false;
		mrkAdded=0;
		// The detail request is queued right after the map is requested, so the alert can arrive
		// before the map is ready.
		setUpMapIfNeeded();

		//issue the request to get the alert
		getAlert();

		//add the street view button listener
		btSV = findViewById(R.id.bt_streetview);
		btSV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					Intent streetViewActivity = new Intent().setClass(myContext, StreetViewActivity.class);
					// Coordinates are passed only when a marker was tapped; otherwise Street View
					// starts with no position extras.
					if ((mLat != 0) && (mLon != 0)) {
						streetViewActivity.putExtra("parentAct", "AlertsDetailAct");
						streetViewActivity.putExtra("lat1", mLat);
						streetViewActivity.putExtra("lon1", mLon);
					}
					startActivity(streetViewActivity);
				} catch (Exception ex) {}
			}
		});
	}

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// All three request tags are cancelled, so no detail, GeoJSON or timetable response
		// arrives after the activity is destroyed.
		if(AppSingleton.getInstance(this).getRequestQueue() != null){
			AppSingleton.getInstance(this).cancelPendingRequests("AlertDetail");
			AppSingleton.getInstance(this).cancelPendingRequests("AlertDetailGeoJson");
			AppSingleton.getInstance(this).cancelPendingRequests("AlertPercursoCarreira");
		}
	}
	
	
	/**
	 * Shows the progress bar and queues the detail request under the "AlertDetail" tag that
	 * onDestroy cancels; a failure while building the request is only logged.
	 */
	private void getAlert(){
		try{
			if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
			StringRequest stringRequest = Services.GetAlertDetail(myContext, String.valueOf(id), tipo);
			AppSingleton.getInstance(this).addToRequestQueue(stringRequest , "AlertDetail");
		} catch (Exception ex) {
			Log.d("Error: ",ex.getMessage());
		}
	}

	
	/**
	 * Receives the alert detail; only the first list entry is shown, and a null list gives a "no
	 * results" toast.
	 */
	public void getAlertsResultList(List<Alert> results){
		if (progressBar != null) progressBar.setVisibility(View.GONE);
		if (results != null) {
			Alert alert = results.get(0);
			if (alert!=null){
				((TextView)findViewById(R.id.tv_AlertTitulo)).setText(alert.Titulo);
				((TextView)findViewById(R.id.tv_AlertSubtitulo)).setText(alert.Subtitulo);
				((TextView)findViewById(R.id.tv_AlertDescricao)).setText(alert.Descricao);
				((TextView)findViewById(R.id.tvTipo)).setText(alert.Tipo);
				((TextView)findViewById(R.id.tv_AlertDataIni)).setText(alert.DataIni);
				((TextView)findViewById(R.id.tv_AlertDataFim)).setText(alert.DataFim);
				((TextView)findViewById(R.id.tv_AlertFonte)).setText(alert.Fonte);
				// An alert counts as placed only when both coordinates are nonzero; an alert with
				// either value at 0 falls to the route branch below.
				if ((alert.Lat!=0) && (alert.Lon!=0)){ //se possuir coordenadas preenchidas
					lat = alert.Lat;
					lon = alert.Lon;
					tit = alert.Tipo + " " + alert.Titulo ;
					desc = alert.Subtitulo + " " + alert.DataIni + " - " + alert.DataFim;
					// If the map is not ready yet, this draws nothing, but the fields set above
					// let setUpMap add the marker later.
					addMarkers(lat, lon, String.valueOf(alert.Id), tit , desc , true); // adicionar o marcador

					// Only alerts of type "Condicionamento" load the GeoJSON layer of restrictions
					// around the marker.
					if (tipo != null && tipo.equals("Condicionamento")){
						addLayerCondicionamentos(); //executa função para adicionar pontos no mapa dos condicionamentos
					}
				} else { // se não possuir coordenadas
					// The alert id is used as the line code for the timetable request.
					if (alert.Id > 0){ //se o percurso tiver id válido
						getCarreira(alert.Id);
					}
				}
			}
		} else Toast.makeText(getApplicationContext(), getString(R.string.noResults),  Toast.LENGTH_LONG).show();
	}
	
	
	/**
	 * Asks for the timetable of the given line at the current date (dd-MM-yyyy) and time (HH:mm);
	 * the result arrives in getTimetableResultList.
	 */
	private void getCarreira(int CodCarreira){
		String Hora = null;
		String Data = null;
		SimpleDateFormat sdf_date = new SimpleDateFormat("dd-MM-yyyy", Locale.UK);
		SimpleDateFormat sdf_time = new SimpleDateFormat("HH:mm", Locale.UK);
		Calendar cal = Calendar.getInstance();
		Hora = sdf_time.format(cal.getTime());
		Data = sdf_date.format(cal.getTime());
		StringRequest stringRequest = Services.getTimetable(myContext, "0", String.valueOf(CodCarreira), Data, Hora, "1");
		AppSingleton.getInstance(this).addToRequestQueue(stringRequest, "AlertPercursoCarreira");
	}
		
	
	/**
	 * Builds a layer from the GeoJSON, styles each feature and only then adds the layer, so the
	 * styles are set before the features are first drawn.
	 */
	public void getCondicionamentosGeoJsonResult(JSONObject result){
		if (mMap != null && result != null) {
			mLayer = new GeoJsonLayer(mMap, result);        
			addColorsToMarkers();
			mLayer.addLayerToMap();
		}
	}
	
	
	/**
	 * The alert's own id gets the location icon and any other id the point icon; local also
	 * centres the camera on the marker at zoom 16.
	 */
	public void addMarkers(double latitude, double longitude, String id, String title, String desc, boolean local) {
		if (mMap != null && isMapReady){
			BitmapDescriptor bmpDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.point);
			if  ( id.equals(String.valueOf(this.id)) ) bmpDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.location);
	        LatLng location = new LatLng(latitude, longitude);
	        mMap.addMarker(new MarkerOptions().position(location).title(title).snippet(desc).icon(bmpDescriptor));
	        if (local) mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 16));
	        mrkAdded = 1;
		}
	}
		

	/**
	 * Styles each feature that has both "reason" and "description" and skips the rest. The title
	 * comes from the reason. The snippet is built from restriction, impact and period, falling
	 * back to the feature's own description. With restriction "X" and impact "elevado" the snippet
	 * starts " com X e impacto elevado"; with only an impact it starts " e impacto elevado".
	 */
	private void addColorsToMarkers(){
		for (GeoJsonFeature feature : mLayer.getFeatures()) {
			if (feature.hasProperty("reason") && feature.hasProperty("description") ) {
				String id = "";
				String impact = feature.getProperty("impact");
				String title  = feature.getProperty("reason");
				String desc   = feature.getProperty("description");
				String restriction = feature.getProperty("restriction");
				String startDate  = feature.getProperty("startDate");
				String endDate  = feature.getProperty("endDate");

				Date parsedStart = null;
				Date parsedEnd = null;
				// Dates arrive as yyyy-MM-dd'T'HH:mm:ss and are shown as dd-MM-yyyy HH:mm.
				SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				SimpleDateFormat sdf2 = new SimpleDateFormat("dd-MM-yyyy HH:mm");
				// A date that is missing or fails to parse is shown as given, or as "" when missing.
				try{
					parsedStart = sdf1.parse(startDate);
				}catch ( Exception ex ) {}
				try{
					parsedEnd = sdf1.parse(endDate);
				}catch ( Exception ex ) {}
				startDate  = (parsedStart != null) ? sdf2.format(parsedStart) : (startDate != null ? startDate : "");
				endDate  = (parsedEnd != null) ? sdf2.format(parsedEnd) : (endDate != null ? endDate : "");
				String period = startDate + " - " + endDate;
				
				//build the description from restriction and impact
				if ((restriction != null && !restriction.isEmpty()) || (impact != null && !impact.isEmpty()) ) {
					if (restriction != null && !restriction.isEmpty()) desc = " com " + restriction;
					else desc = "";
					if (impact != null && !impact.isEmpty()) desc += " e impacto " + impact;
				} else if (desc == null) desc = "";
					
				//add history dates
				if (period != "") {desc += " " + period;}

				//custom colours
				BitmapDescriptor bmpDescriptor = BitmapDescriptorFactory.defaultMarker(impactToColor(impact));
				GeoJsonPointStyle pointStyle = new GeoJsonPointStyle();
				GeoJsonPolygonStyle polygonStyle = new GeoJsonPolygonStyle();
		        GeoJsonLineStringStyle lineStringStyle = new GeoJsonLineStringStyle();
				
				pointStyle.setIcon(bmpDescriptor);
				pointStyle.setTitle(title);
				pointStyle.setSnippet(desc);
				// Polygons and lines share one semi-transparent red-orange style whatever their
				// impact.
				polygonStyle.setFillColor(Color.argb(150, 238, 102, 36));
				polygonStyle.setStrokeColor(Color.argb(150, 255, 0, 2));
				polygonStyle.setStrokeWidth(3);
				lineStringStyle.setColor(Color.argb(150, 255, 0, 2));
				feature.setPointStyle(pointStyle);
				feature.setPolygonStyle(polygonStyle);
				feature.setLineStringStyle(lineStringStyle);
				
				// Line features also get a plain marker at their first coordinate, except the
				// feature whose id matches the alert already marked.
				String Type = feature.getGeometry().getGeometryType();
				Type = Type.toLowerCase();
				if (Type.equals("linestring")) {
					double lat = ((GeoJsonLineString) feature.getGeometry()).getCoordinates().get(0).latitude;
					double lon = ((GeoJsonLineString) feature.getGeometry()).getCoordinates().get(0).longitude;
					id = feature.getProperty("id");
					if (!id.equals(String.valueOf(this.id))) addMarkers(lat, lon, id, title, desc, false);
				}
			}
		}
	}

	
	/**
	 * Maps impact to a marker hue: "elevado" gives 0 (red), "relevante" gives 60 (yellow), and
	 * anything else, including null, gives 120 (green).
	 */
	private static float impactToColor(String Impact) {
		float color = 0;
	    if ("relevante".equals(Impact)) {color = 60;} //amarelo
	    else if ("elevado".equals(Impact)) {color = 0;} //vermelho
	    else {color = 120;} //verde
	    return color; 
	}	


	@Override
	public void onMapReady(GoogleMap map) {
		// Listeners and display settings are applied before setUpMap, which is what marks the map
		// ready for markers.
		mMap = map;
		if (this.mMap != null) { 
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
	protected void onResume () {
		super.onResume();
		setUpMapIfNeeded();
	}

	
	/**
	 * getMapAsync is requested only while no map is held, so onResume does not request it again
	 * once onMapReady has run.
	 */
	private void setUpMapIfNeeded() {		
		if (this.mMap == null) {
			SupportMapFragment fragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapAlert);
			fragment.getMapAsync(this);
		}
	}
	
	
	/**
	 * If the alert's coordinates arrived first, the camera goes to them and the pending marker is
	 * added; otherwise the camera waits on a default Lisbon view.
	 */
	private void setUpMap() {
		double latitude = 0;
		double longitude = 0;
		float zoom = 16;
		if (lat != 0 && lon != 0) { //preenchidos previamente
			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), zoom));
			isMapReady = true;
		    if (mrkAdded != 1) addMarkers(lat, lon, String.valueOf(this.id), tit , desc, true); // adicionar o marcador
		} else {
			//default Lisbon
			latitude = 38.733709;
			longitude = -9.145184;
			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), zoom));
			isMapReady = true;
		}
	}

	    
    /**
     * Queues the GeoJSON request under the tag cancelled in onDestroy; the result is handled by
     * getCondicionamentosGeoJsonResult.
     */
    private void addLayerCondicionamentos() {
    	try{
    		StringRequest jsonRequest = Services.GetCondicionamentosGeoJson(myContext);
			AppSingleton.getInstance(this).addToRequestQueue(jsonRequest , "AlertDetailGeoJson");
    	} catch (Exception ex) { Log.d("Error: ", ex.getMessage()); }
    }
    

	/**
	 * Clearing the position also makes the Street View button start without coordinates if it is
	 * shown again.
	 */
	public void hideSVbutton(){
		mLat = 0;
		mLon = 0;
		btSV.setVisibility(View.GONE);
	}
	    

	@Override
	public void onMapClick(LatLng arg0) {
		hideSVbutton();
	}


	@Override
	public boolean onMarkerClick(Marker marker) {
		if (marker == null) return false;
		mLat = marker.getPosition().latitude;
		mLon = marker.getPosition().longitude;
		btSV.setVisibility(View.VISIBLE);
		return false;
	}


	/**
	 * Shows a message from a failed or empty request and stops the progress indicator.
	 */
	public void alert(String message){
		if (progressBar != null) progressBar.setVisibility(View.GONE);
		Toast.makeText(getApplicationContext(), message,  Toast.LENGTH_LONG).show();
	}

	
	/**
	 * A timetable without a Line is ignored, with no message.
	 */
	public void getTimetableResultList(Timetable results) {
		if (progressBar != null) progressBar.setVisibility(View.GONE);
		if ((results != null) && results.Line != null) {
			buildOutput(results);
		}
	}	

	
	/**
	 * Turns the timetable into three things: a stop list with one entry per segment start plus the
	 * last segment's end, so 3 segments give 4 stops numbered 1 to 4; the route string; and the
	 * stop string that drawRoute parses.
	 */
	private void buildOutput(Timetable object) {
		int i, ls;
		ParagensCarreira mrk;
		if (object.Line != null) {
			List<Segment> segms = object.Line.Segments;
			lseg_col = new ArrayList<ParagensCarreira>();
			if(segms.size() > 0) {
				 for (i = 0; i < segms.size(); i++){
					mrk = new ParagensCarreira();
					mrk.Nome_Paragem = segms.get(i).Begin.Name;
					mrk.N = i+1;
					mrk.Lat = segms.get(i).Begin.Coord.Lat;
					mrk.Lon = segms.get(i).Begin.Coord.Lon;
					mrk.Cod_Paragem = segms.get(i).Begin.Id;
					mrk.SelPar = false;
					mrk.Hora = segms.get(i).Begin.DateTime_str;
					lseg_col.add(mrk);
				 }
				 mrk = new ParagensCarreira();
				 mrk.Nome_Paragem = segms.get(segms.size()-1).End.Name;
				 mrk.N = lseg_col.size()+1;
				 mrk.Lat = segms.get(segms.size()-1).End.Coord.Lat;
				 mrk.Lon = segms.get(segms.size()-1).End.Coord.Lon;
				 mrk.Cod_Paragem = segms.get(segms.size()-1).End.Id;
				 mrk.SelPar = false;
				 mrk.Hora = segms.get(segms.size()-1).End.DateTime_str;
				 lseg_col.add(mrk);
			}
			//making the route with all path segments and stops together
			rota = new StringBuilder("");
			rota_pnts = new StringBuilder("");
			if (segms.size() > 0) {
				//make the stops and respective routes sections list
				for (i = 0 ; i < segms.size(); i++){
					//make the route of the ith segment
					if (segms.get(i).CoordsList != null){
						//start the route section/segment
						rota.append("{");
						// Each coordinate list of segment i becomes a [<i>lon lat;...] section,
						// and each point ends with ';'.
						for (int r = 0; r < segms.get(i).CoordsList.length; r++) {
							rota.append("[<"+String.valueOf(i)+">"); //section begin identified by increasing number
							for (int k = 0; k < segms.get(i).CoordsList[r].length; k++) {
								rota.append(segms.get(i).CoordsList[r][k].Lon).append(" ").append(segms.get(i).CoordsList[r][k].Lat).append(";");
							}
							rota.append("]");
						}
						rota.append("}");
						// Stops are written only for segments that have coordinates; the last
						// segment also adds its end stop.
						rota_pnts.append("["+segms.get(i).Begin.Coord.Lon+"§"+segms.get(i).Begin.Coord.Lat+"§"+segms.get(i).Begin.Id+"§"+segms.get(i).Begin.Name+"]");
						//to adicionar ultimo ponto
						if (i == segms.size()-1){
							rota_pnts.append("["+segms.get(i).End.Coord.Lon+"§"+segms.get(i).End.Coord.Lat+"§"+segms.get(i).End.Id+"§"+segms.get(i).End.Name+"]");
						}
					}
				}
				drawRoute();
			} //if: there are segments
		} else Toast.makeText(getApplicationContext(), getString(R.string.noResults),  Toast.LENGTH_LONG).show();
	}

	
	/**
	 * The camera box is the stops' extent padded by 0.005 degrees on every side. For stops between
	 * lat 38.70 and 38.75, the box spans 38.695 to 38.755.
	 */
	public void drawRoute(){
		double zoomprp = 0.005;
		//draw the route
		if (rota!=null) {addRoute(rota.toString());
			//and add markers to the stops
			if (rota_pnts!=null) {addStops(rota_pnts.toString());}
			if (bbox!=null){
				LatLng topLeft = new LatLng(bbox[1]-zoomprp, bbox[0]-zoomprp);
				LatLng botRight = new LatLng(bbox[3]+zoomprp, bbox[2]+zoomprp);
				// The two-argument newLatLngBounds fails before the map has been laid out. The
				// fallback passes the screen width and a 276 dp height explicitly.
				try {
					if (mMap != null && isMapReady) {
						LatLngBounds bounds = new LatLngBounds(topLeft, botRight);
						mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 10));
					}
			    } catch ( Exception ex ){
					if (mMap != null && isMapReady) {
						LatLngBounds bounds = new LatLngBounds(topLeft, botRight);
						mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, this.getResources().getDisplayMetrics().widthPixels, convertDpToPx(276), 10));
					}
				}
				
			} //if bbox is not null
		} //rota!=null
	}

	
    private int convertDpToPx(int dp){
        // Converts dp to pixels using the horizontal dpi over the 160 dpi baseline; at xdpi 320,
        // 276 dp gives 552 px.
        return Math.round(dp*(getResources().getDisplayMetrics().xdpi/DisplayMetrics.DENSITY_DEFAULT));
    }

	
	/**
	 * Widens bbox to include the point. Because 0 means unset, the first stop fills all four
	 * entries: (38.7, -9.1) gives {-9.1, 38.7, -9.1, 38.7}.
	 */
	public void createBbox(double latitude, double longitude) {
		//to create a bounding box of the route stops
		if ((latitude < bbox[1]) || (bbox[1] == 0)) bbox[1] = latitude; //botleft latitude
		if ((latitude > bbox[3]) || (bbox[3] == 0)) bbox[3] = latitude; //topright latitude
		if ((longitude < bbox[0]) || (bbox[0] == 0)) bbox[0] = longitude; //botleft longitude
		if ((longitude > bbox[2]) || (bbox[2] == 0)) bbox[2] = longitude; //topright longitude
	}
	
	
	
	/**
	 * Reads one [lon§lat§id§name] group at a time from the front of the string and drops it. Each
	 * group grows the bbox and adds a step marker. Parsing stops when no bracket pair remains.
	 */
	public void addStops(String string) {
		double latitude = 0;
		double longitude = 0;
	  	//populate the markers with a list of string (one for each spatial feature of each item)
	      boolean finished = false;
	      String str;
	      int i,j;
	      String[] phrase;
	      do{
	          if (string.length()>0){
	              i = string.indexOf("[");
	              j = string.indexOf("]");
	              if ((i >= 0) && (j > 0)){ //contains initials
	                  str = string.substring(i+1,j); //get substring inside the [ ]
	                  phrase = str.split("§");
	                  latitude = Double.parseDouble(phrase[1]);
	                  longitude = Double.parseDouble(phrase[0]);
	                  createBbox(latitude, longitude);
	                  // The four-argument addMarkers uses its desc argument, the stop name, as
	                  // both title and snippet.
	                  addMarkers(latitude, longitude, phrase[2] , phrase[3]);
	                  str = string.substring(j+1);
	                  if (str.length() != 0) string = str;
	                  else finished = true;
	              } else finished = true;
	          } else finished = true;
	      } while(!finished);
	}
	

	/**
	 * Reads one bracket section at a time and skips the braces, since only '[' and ']' are
	 * searched. For "{[<0>-9.1 38.7;-9.2 38.8;]}" the text after '>' without the final ';' is
	 * "-9.1 38.7;-9.2 38.8". That gives two points stored as {lon, lat}, drawn as one polyline.
	 */
	public void addRoute(String string) {
		//populate the route with a string "{[<ID>Lon1 Lat1; Lon2 Lat2; Lon3 Lat3;][<ID>Lon1 Lat1; Lon2 Lat2; Lon3 Lat3]}"
	      int i,j,k;
	      int strlen = string.length();
	      String phrase[], coords[]; 
	      String str;
	      boolean finished = false;
	      do{
	          if (strlen>0){
	              i = string.indexOf("[");
	              j = string.indexOf("]");
	              if ((i >= 0) && (j > 0)){ //contains initials
	              	  k = i; //start of the route section
	              	  int tmp = string.indexOf(">",i);
	              	  // When no '>' lies inside the section, the text starts right after '['.
	              	  if (tmp > i && tmp < j) k = tmp;//end route section marker
	              	  
	          		  str = string.substring(k+1,j-1); //get substring inside the [ ]
	                  phrase = str.split(";");
	                  Road routeLn = new Road();
	                  routeLn.mRoute = new double[phrase.length][2];
	                  for(int l=0; l<phrase.length; l++){ //get phrase words
	                      coords = phrase[l].split(" ");
	                      // At most two numbers per point are read; a point with fewer leaves the
	                      // rest of its row at 0.
	                      for (int m=0; (m<2)&&((m<coords.length)); m++) routeLn.mRoute[l][m] = Double.parseDouble(coords[m]);
	                  }
	                  new DrawRoute(routeLn, mMap, "3", myContext, false);
	                  str = string.substring(j+1); //get the remaining substring
	                  strlen = str.length();
	                  if (strlen != 0) string = str;
	                  else finished = true;
	              } else finished = true;
	          } else finished = true;
	      } while(!finished);
	}

	
	/**
	 * Draws a step marker for a route stop; any error while adding it is ignored, so one bad stop
	 * does not stop the others.
	 */
	public void addMarkers(double latitude, double longitude, String title, String desc) {
		if (mMap != null && isMapReady){
			try{
				BitmapDescriptor bmpDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.step);
		        LatLng location = new LatLng(latitude, longitude);
		        mMap.addMarker(new MarkerOptions().position(location).title(desc).snippet(desc).icon(bmpDescriptor));
		    } catch ( Exception ex ){}
		}
	}
	
}
