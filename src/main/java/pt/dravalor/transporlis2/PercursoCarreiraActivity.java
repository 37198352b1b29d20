/*
 * Shows one transit line for a stop. onCreate reads the stop, line and position from the launching
 * intent, asks the service for the line by codCarr and codOp, and loads the map asynchronously.
 * When the line arrives through getResultList, buildOutput fills the stop list and encodes the
 * geometry into the rota and rota_pnts strings. drawRoute then parses those strings back in
 * addRoute and addStops. The map and the line can arrive in either order, so drawRoute is called
 * from both setUpMap and buildOutput and draws only once both rota and mMap are set. Marker and
 * map clicks drive the Street View button through the shared mLat and mLon.
 */
package pt.dravalor.transporlis2;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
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
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

/**
 * Percursos nas Carreiras
 */

public class PercursoCarreiraActivity extends AppCompatActivity implements
        OnMapReadyCallback,
        GoogleMap.OnMarkerClickListener,
        GoogleMap.OnMapClickListener {

    /**
     * Kept as a field so the anonymous listeners below can pass the activity as a Context.
     */
    private final Context myContext=this;

    /**
     * Null until onMapReady; every drawing method either checks it or runs only after it has been
     * set.
     */
    private GoogleMap mMap;
    /**
     * Radius in metres of the circle drawn around the current location; it stays 100 unless the
     * "raio" extra is present.
     */
    private int raio =100;
    /**
     * Position of the stop passed in the intent, used for its marker, for the favourite record and
     * for the shared text.
     */
    private double latP,lonP;
    private String codParagem, nomeParagem, numCarr,nomeCarreira,hora, operador, codModo, codCarr, codOp, codPar;
    private double lat1, lon1;
    /**
     * Set by drawRoute: true once the route was drawn on a ready map, false when rota existed but
     * the map was not ready yet.
     */
    private boolean routeDrawed;

    /**
     * Route encoded by buildOutput: rota holds the polylines and rota_pnts the stops. Both stay
     * null until the line arrives, which keeps drawRoute from drawing early.
     */
    private StringBuilder rota,rota_pnts;
    private TextView TvNumCarr,TvOperadorCarr;
    private ListView lstLineSeg;

    /**
     * One entry per stop: each segment's start plus the last segment's end.
     */
    private ArrayList<ParagensCarreira> lseg_col;
    private ParagensCarreiraAdapter ls_arrayAdapter;
    private ImageButton btAdd2Fav; // buttons
    ImageButton btSV;

    /**
     * mLat and mLon hold the last clicked marker for Street View and are zeroed when the button is
     * hidden; mLat1 and mLon1 copy the lat and lon extras.
     */
    private double mLat, mLon,mLat1,mLon1;


    ProgressBar progressBar;
    ProgressDialog dialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_percurso_carreira);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        TvNumCarr = findViewById(R.id.tvNumCarr);
        TvOperadorCarr = findViewById(R.id.tvOperadorCarr);
        progressBar = findViewById(R.id.pbar);


        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            codParagem = extras.getString("codParagem");
            nomeParagem = extras.getString("nomeParagem");
            numCarr = extras.getString("numCarr");
            nomeCarreira = extras.getString("nomeCarreira");
            hora = extras.getString("hora");
            operador = extras.getString("operador");
            latP = extras.getDouble("latP");
            lonP = extras.getDouble("lonP");
            lat1 = extras.getDouble("lat");
            lon1 = extras.getDouble("lon");
            codCarr = extras.getString("codCarr");
            codOp = extras.getString("codOp");
            codPar = extras.getString("codPar");
            // The radius arrives as a string and must be a decimal integer such as "250" for
            // parseInt.
            if (extras.getString("raio")!= null)
                raio =Integer.parseInt(extras.getString("raio"));

            mLat1=lat1;
            mLon1=lon1;
            // set TextViews
            TvNumCarr.setText(numCarr);
            TvOperadorCarr.setText(operador);


        }


        routeDrawed=false;

        // Only requests the map here; onMapReady runs later, so the line request below may finish
        // before or after it.
        setUpMapIfNeeded();

        if ((codCarr != null) && codOp != null) {
            // The last character of codOp picks the marker icon in marcaLocal; for example, a
            // codOp ending in "3" gives codModo "3" and the train marker.
            codModo = codOp.substring(codOp.length() - 1);
            getLine();
        }

        lstLineSeg = findViewById(R.id.lvPercCarr);
        lstLineSeg.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Selecting a stop in the list clears any marker chosen for Street View.
                hideSVbutton();
                ParagensCarreira itemPosicao = new ParagensCarreira();
                // Obter a procura do adapter ao ListView
                itemPosicao = (ParagensCarreira) parent.getItemAtPosition(position);

                // try block to move the map to the selected stop
                try {
                    if (mMap != null) {
                        // Mover o MAPA para a paragem seleccionada
                        if (itemPosicao != null && (itemPosicao.Lat != 0) && (itemPosicao.Lon != 0))
                            mMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(itemPosicao.Lat, itemPosicao.Lon)));
                    }
                } catch (Exception ignored) {
                }
            }

        });

        //----------- STREET VIEW
        btSV = findViewById(R.id.bt_streetview);
        btSV.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    Intent intent = new Intent()
                            .setClass(myContext, StreetViewActivity.class);

                    // With no marker selected the extras are left out, and Street View is opened
                    // without coordinates.
                    if (mLat != 0 && mLon != 0) {
                        intent.putExtra("parentAct", "PercursoCarreiraAct");
                        intent.putExtra("lat1", mLat);
                        intent.putExtra("lon1", mLon);
                    }
                    startActivity(intent);
                } catch (Exception ignored) { }
            }
        });
        //------------------ADD2FAVORITOS
        btAdd2Fav = findViewById(R.id.ibAdd2Favoritos);
        btAdd2Fav.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (codPar != null) {
                    Paragens paragem = new Paragens();
                    paragem.CodPar = codPar;
                    paragem.Nome_Paragem = nomeParagem;
                    paragem.Lat = latP;
                    paragem.Lon = lonP;
                    paragem.Cod_Paragem = codParagem;
                    paragem.CodOp = codOp;
                    paragem.Operador = operador;

                    // Toggles the favourite. An existing favourite is removed and the icon goes
                    // back to favourite; otherwise the stop is stored and the icon becomes
                    // favourite1. The icon changes only when the database call returns true.
                    if (isParFavoritas(codPar)) {
                        if (delParFromFavorito(codPar))
                            btAdd2Fav.setImageResource(R.drawable.favourite);
                    } else {
                        if (add2Favorito(paragem))
                            btAdd2Fav.setImageResource(R.drawable.favourite1);
                    }
                }
            }
        });

        //------------------ADD2SHARE
        ImageButton btAdd2Share = findViewById(R.id.ibAdd2Share);
        btAdd2Share.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (codPar != null) {
                    // Example: a stop named Rossio with code 123 from operator X gives "Rossio -
                    // 123 (X)", then a new line with latP and lonP separated by a space.
                    String shareText = nomeParagem + " - " +
                            codParagem + " ("+
                            operador + ")\n" +
                            String.valueOf(latP) +
                            " " +
                            String.valueOf(lonP);
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    sendIntent.setType("text/plain");
                    startActivity(sendIntent);
                }
            }
        });

        // Shows the stored state on open, using the same icon the toggle sets when a favourite is
        // added.
        if (isParFavoritas(codPar))  btAdd2Fav.setImageResource(R.drawable.favourite1);
    }

    /**
     * Each favourites helper opens its own SqlData and closes it on both the true and the false
     * path before returning the result.
     */
    private boolean delParFromFavorito(String codPar) {
        SqlData db = new SqlData(myContext);
        if (db.delParFavorito(codPar)) {
            db.close();
            return true;
        }
        else {
            db.close();
            return false;
        }
    }

    private boolean isParFavoritas(String codPar) {
        SqlData db = new SqlData(myContext);
        if (db.isParFavorito(codPar)) {
            db.close();
            return true;
        }
        else {
            db.close();
            return false;
        }
    }

    private boolean add2Favorito(Paragens paragem) {
        SqlData db = new SqlData(myContext);
        // The stop is saved locally first. The server upload is queued only after that succeeds
        // and runs asynchronously, so the method returns true without waiting for it.
        if(db.newParFavorito(4, paragem.Nome_Paragem, paragem.CodPar, paragem.Cod_Paragem,paragem.CodOp,paragem.Operador, paragem.Lat, paragem.Lon)){
            // upload
            User user = db.isUserLogged();
            // Uploads only for a logged-in user with a token. The "UplPar" tag lets onDestroy
            // cancel it.
            if (user != null && user.Token != null) {
                StringRequest stringRequest = Services.setNewPar(myContext, paragem, user);
                AppSingleton.getInstance(this).addToRequestQueue(stringRequest, "UplPar");
            }
            db.close();
            return true;
        }
        else
        {
            db.close();
            return false;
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
            mMap.getUiSettings().setZoomControlsEnabled(false);
            mMap.getUiSettings().setMapToolbarEnabled(false);
            // Click listeners are attached before setUpMap draws anything, so every marker added
            // afterwards can report clicks.
            mMap.setOnMapClickListener(this);
            mMap.setOnMarkerClickListener(this);

            setUpMap();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On returning to the activity, the map is requested again only if it was never obtained.
        setUpMapIfNeeded();
    }

    /**
     * Drops pending line and favourite-upload requests by tag once the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (AppSingleton.getInstance(this).getRequestQueue() != null
        ) {
            AppSingleton.getInstance(this).cancelPendingRequests("Line");
            AppSingleton.getInstance(this).cancelPendingRequests("UplPar");
        }
    }

    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
           // Try to obtain the map from the SupportMapFragment.
            ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapPercCarr))
                    .getMapAsync(this);
        }
    }

    /**
     * marcaLocal clears the map first, so the route is drawn after it.
     */
    private void setUpMap() {
        marcaLocal();
        drawRoute();
    }

    /**
     * ADD markers with new values
     * - My location
     * - Paragem
     */
    private void marcaLocal() {
        // limpa mapa
        mMap.clear();

        // move Camara para a localizacao actual
        if ((mLat1 != 0) && (mLon1 != 0))
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mLat1, mLon1), 16));
        else { // centra o mapa em lisboa
            // With no current location the camera stays on this fixed point and the method
            // returns, so neither the circle nor the stop marker is drawn even when latP and lonP
            // are known.
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(38.733709, -9.145184), 16));
            return ;
        }

        //-----------
        // Coloca circulo na localizacao actual
        mMap.addCircle(new CircleOptions()
                .center(new LatLng(mLat1, mLon1))
                .radius(raio)
                .strokeColor(Color.argb(25, 66, 133, 244))
                .fillColor(Color.argb(25, 66, 133, 244)));

        // coloca marcador com a localizacao actual
        mMap.addMarker(new MarkerOptions()
                .position(new LatLng(mLat1, mLon1))
                .title("Local")
                .snippet("gps")
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin)));


        // Coloca o marcador correspondente ao meio de transporte
        if ((latP != 0) && (lonP != 0)) {
            // Maps codModo "1" to bus, "2" to metro, "3" to train and "4" to narcomarker; any
            // other value falls back to the bus marker. The camera then moves again, so the stop
            // rather than the current location ends up centred.
            switch (codModo) {
                case "1":
                    mMap.addMarker(new MarkerOptions()
                            .position(new LatLng(latP, lonP))
                            .title("Local")
                            .snippet(nomeParagem)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.busmarker)));
                    break;
                case "2":
                    mMap.addMarker(new MarkerOptions()
                            .position(new LatLng(latP, lonP))
                            .title("Local")
                            .snippet(nomeParagem)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.metromarker)));
                    break;
                case "3":
                    mMap.addMarker(new MarkerOptions()
                            .position(new LatLng(latP, lonP))
                            .title("Local")
                            .snippet(nomeParagem)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.comboiomarker)));
                    break;
                case "4":
                    mMap.addMarker(new MarkerOptions()
                            .position(new LatLng(latP, lonP))
                            .title("Local")
                            .snippet(nomeParagem)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.narcomarker)));
                    break;
                default:
                    mMap.addMarker(new MarkerOptions()
                            .position(new LatLng(latP, lonP))
                            .title("Local")
                            .snippet(nomeParagem)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.busmarker)));
                    break;
            }
            // move Camara para a localizacao da paragem
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latP, lonP), 16));
        }// FIM - Coloca o marcador correspondente ao meio de transporte


    }

    // Pede a linha ao servico
    private void getLine() {
        // The bar stays visible until getResultList or alert hides it.
        if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
        //--------------
        StringRequest stringRequest = Services.getLine(myContext, codCarr, codOp);
        // Tagged "Line" so onDestroy can cancel it.
        AppSingleton.getInstance(this).addToRequestQueue(stringRequest, "Line");
    }

    /**
     * Receives the parsed line. A null line shows noResults, and any exception thrown while
     * building is only logged, leaving the list and map as they were.
     */
    public void getResultList(Line line) {
        try {
            if (progressBar != null) progressBar.setVisibility(View.GONE);
            if (line != null)
                buildOutput(line);
            else
                Toast.makeText(getApplicationContext(), getString(R.string.noResults), Toast.LENGTH_LONG).show();
        }
        catch (Exception e) {
            Log.d("Error: ", e.getMessage());
        }
    }

    private void buildOutput(Line line) {
        TextView tvTitulo = findViewById(R.id.tvTitulo);
        tvTitulo.setText(line.Name);

            // The list is rebuilt from scratch on every call, so a repeated response replaces the
            // previous stops.
            lseg_col = new ArrayList<ParagensCarreira>();

            //----GUARDA TODOS OS SEGMENTOS DA LINHA NA VARIÁVEL Segment
            if (line.Segments.size() > 0) {
                //---Paragem inicial de cada segmento
                for (int i = 0; i < line.Segments.size(); i++) {
                    ParagensCarreira ls = new ParagensCarreira();
                    ls.Nome_Paragem = line.Segments.get(i).Begin.Name;
                    // Numbering starts at 1: with three segments the starts get N 1, 2 and 3, and
                    // the final end stop gets 4.
                    ls.N = i + 1;
                    ls.Lat = line.Segments.get(i).Begin.Coord.Lat;
                    ls.Lon = line.Segments.get(i).Begin.Coord.Lon;
                    ls.Cod_Paragem = line.Segments.get(i).Begin.Id;
                    // SelPar marks the stop this screen was opened for, matched against the codPar
                    // extra; equals is called on the line's id, so a null codPar never matches.
                    if (line.Segments.get(i).Begin.Id.equals(codPar))
                        ls.SelPar = true;
                    else
                        ls.SelPar = false;

                    lseg_col.add(ls);
                }
                //-----------Último segmento

                ParagensCarreira ls = new ParagensCarreira();
                // Only the last segment's end is added; the ends of earlier segments are not
                // listed.
                ls.Nome_Paragem = line.Segments.get(line.Segments.size()-1).End.Name;
                ls.N = lseg_col.size()+1 ;
                ls.Lat = line.Segments.get(line.Segments.size()-1).End.Coord.Lat;
                ls.Lon = line.Segments.get(line.Segments.size()-1).End.Coord.Lon;
                ls.Cod_Paragem = line.Segments.get(line.Segments.size()-1).End.Id;
                if (line.Segments.get(line.Segments.size()-1).End.Id.equals(codPar))
                    ls.SelPar = true;
                else
                    ls.SelPar = false;
                lseg_col.add(ls);
            }
            // coloca os segmentos na matriz do list adapter
            ls_arrayAdapter = new ParagensCarreiraAdapter(this, R.layout.percurso_carreira_listresults, lseg_col);
            // liga o list adapter à lista pré-visualização
            lstLineSeg.setAdapter(ls_arrayAdapter);
            ls_arrayAdapter.notifyDataSetChanged();

            // Format example: segment 0 with one polyline of two points gives "{[<0>-9.1 38.7;-9.2
            // 38.8;]}", with longitude before latitude and each point ending in a semicolon.
            rota = new StringBuilder("");
            rota_pnts = new StringBuilder("");

            // rota_pnts gets one "[lon§lat§id§name]" entry per stop, which addStops splits on '§'.
            if (line.Segments.size() > 0) {
                for (int i = 0; i < line.Segments.size(); i++) {
                    // A segment without CoordsList is skipped for both strings, so its start stop
                    // gets no map marker even though it still appears in the list.
                    if (line.Segments.get(i).CoordsList != null) {
                        rota.append("{");
                        for (int j = 0; j < line.Segments.get(i).CoordsList.length; j++) {
                            rota.append("[<").append(String.valueOf(i)).append(">");
                            for (int k = 0; k < line.Segments.get(i).CoordsList[j].length; k++) {
                                {
                                    rota.append(line.Segments.get(i).CoordsList[j][k].Lon)
                                            .append(" ")
                                            .append(line.Segments.get(i).CoordsList[j][k].Lat)
                                            .append(";");
                                }
                            }
                            rota.append("]");
                        }
                        rota.append("}");
                        //-----PARAGENS------
                        rota_pnts.append("[")
                                .append(line.Segments.get(i).Begin.Coord.Lon)
                                .append("§")
                                .append(line.Segments.get(i).Begin.Coord.Lat)
                                .append("§")
                                .append(line.Segments.get(i).Begin.Id)
                                .append("§")
                                .append(line.Segments.get(i).Begin.Name)
                                .append("]");

                        // The last segment also writes its end stop, giving one stop entry more
                        // than segments, as in the list.
                        if (i == (line.Segments.size() - 1))
                            rota_pnts.append("[")
                                    .append(line.Segments.get(i).End.Coord.Lon)
                                    .append("§")
                                    .append(line.Segments.get(i).End.Coord.Lat)
                                    .append("§")
                                    .append(line.Segments.get(i).End.Id)
                                    .append("§")
                                    .append(line.Segments.get(i).End.Name)
                                    .append("]");
                    }
                }

                // Draws at once if the map is already ready; otherwise setUpMap draws when
                // onMapReady arrives.
                drawRoute();

            }


    }

    //----------------------------
    public void drawRoute() {

        // Nothing is drawn until buildOutput has created rota; the mMap check covers the case
        // where the line arrives before the map.
        if (rota != null) {
            if (mMap != null) {
                routeDrawed=true;
                // LOGICA
                // 1 - PROCURA NA STRING E DESENHA UMA RECTA
                // 2 - REPETE O PROCESSO ATÉ ELE NÃO ENCONTRAR OCORRÊNCIA
                addRoute(rota.toString());
                if (rota_pnts != null) addStops(rota_pnts.toString());
            }
            else
                routeDrawed=false;
        }
    }

    //------------------------------
    public void addStops(String _paragens) {

        int st, ed, i;
        String[] aux;

        if (_paragens.length() > 0) {

            do {
                // Each pass parses the first "[...]" entry, then cuts the text after its ']'. The
                // loop ends when the text is used up or no bracket pair remains.
                st = _paragens.indexOf("[");
                ed = _paragens.indexOf("]");

                if ((st < 0) || (ed <= 0))
                    break;

                aux = _paragens.substring(st + 1, ed).split("§");
                // Fields come back as lon, lat, id, name, so index 1 is passed as latitude and
                // index 0 as longitude; "[-9.1§38.7§A1§Rossio]" puts a marker at 38.7, -9.1 titled
                // Rossio.
                addMarkers(Double.parseDouble(aux[1]), Double.parseDouble(aux[0]), aux[2], aux[3]);
                _paragens = _paragens.substring(ed + 1);
                i = _paragens.length();

            } while (i != 0);
        }
    }

    //----------------------------
    public void addRoute(String _r) {

        String aux[];
        int st, ed, i1, s;
        Road mRoad;

        if (_r.length() > 0) {

            do {
                // The '{' and '}' around each segment are ignored; only the '[' ... ']' polyline
                // groups are searched.
                st = _r.indexOf("[");
                ed = _r.indexOf("]");

                if ((st < 0) || (ed <= 0))
                    break;

                // salta o indice do segmento "<i>"
                s = _r.indexOf(">", st);

                // Starting after '>' skips the "<i>" segment index, but only when that '>' lies
                // inside the current group.
                if ((s > st) && (s < ed)) st = s;

                // ed - 1 drops the trailing ';' before splitting: "[<0>-9.1 38.7;-9.2 38.8;]"
                // yields "-9.1 38.7" and "-9.2 38.8", so mRoute[0] is {-9.1, 38.7}, longitude
                // first.
                aux = _r.substring(st + 1, ed - 1).split(";");
                mRoad = new Road();
                mRoad.mRoute = new double[aux.length][2];
                for (int i = 0; i < aux.length; i++) {
                    String[] ll = aux[i].split(" ");
                    // At most two numbers are read per point; a point with fewer keeps 0.0 in the
                    // missing slot.
                    for (int l = 0; (l < 2) && (l < ll.length); l++)

                        mRoad.mRoute[i][l] = Double.parseDouble(ll[l]);
                }

                // Desenha a linha
                new DrawRoute(mRoad, mMap, "3", myContext,false);
                // Cutting past ']' moves on to the next group, which may belong to the next
                // segment.
                _r = _r.substring(ed + 1);
                i1 = _r.length();

            } while (i1 != 0);
        }
    }

    //---------------------------
    public void addMarkers(double lat, double lon, String codPar, String nomePar) {

        if (mMap != null) {
            // Stop marker icon
            BitmapDescriptor ic;
            LatLng mLatLng;
            // Every stop gets the same step icon, with the stop name as both title and snippet.
            ic = BitmapDescriptorFactory.fromResource(R.drawable.step);
            mLatLng = new LatLng(lat, lon);
            mMap.addMarker(new MarkerOptions()
                    .position(mLatLng)
                    .title(nomePar)
                    .snippet(nomePar)
                    .icon(ic));
        }

    }

    //--------------------
    public void hideSVbutton() {
        // Zeroing keeps a stale marker position from being sent to Street View.
        mLat = 0;
        mLon = 0;
        btSV.setVisibility(View.GONE);
    }

    //-------------------
    public void onMapClick(LatLng point) {
        hideSVbutton();
    }

    @Override
    public boolean onMarkerClick(Marker mMarker) {

        if (mMarker==null) return false;

        // Returning false keeps the map's default marker behaviour, so the info window still opens
        // and the camera still moves to the marker.
        mLat = mMarker.getPosition().latitude;
        mLon = mMarker.getPosition().longitude;
        btSV.setVisibility(View.VISIBLE);
        return false;
    }
    public void alert(String msg) {
        // Ends the loading state with a message instead of a line, hiding the same progress bar as
        // getResultList.
        if (progressBar!=null)
            progressBar.setVisibility(View.GONE);
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
    }
}
