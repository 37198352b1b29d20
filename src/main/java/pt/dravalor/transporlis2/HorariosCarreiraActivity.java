/*
 * Shows the timetable of one route for a chosen date and time, as a list of stops and a map of the
 * trip. The route codes arrive as intent extras. getCarreiraTT queues a request tagged
 * "HorarioCarreira", and getTimetableResultList receives the resulting Timetable. buildOutput then
 * fills lseg_col for the list and encodes the path into the rota and rota_pnts strings. drawRoute
 * parses those strings back into polylines, markers and a camera bounding box. The date panel and
 * the left and right arrows change dataV, horaV, codPar and horaPar, then call getCarreiraTT
 * again. When codOp is 99, a day spinner and a flight list adapter replace the time panel.
 */
package pt.dravalor.transporlis2;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class HorariosCarreiraActivity extends AppCompatActivity implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener, GoogleMap.OnMapClickListener {
    /**
     * Kept so the anonymous listeners below can pass this activity wherever a Context is needed.
     */
    private final Context myContext = this;
    /**
     * dataV and horaV must stay in these two shapes, dd-MM-yyyy and HH:mm. show_Datepicker splits
     * on "-" expecting day, month, year, and show_Timepicker splits on ":".
     */
    private SimpleDateFormat dateformat;
    private SimpleDateFormat timeformat;

    private GoogleMap mMap;
    private boolean isMapReady;
    /**
     * Rows for the stop list. buildOutput rebuilds it. It is saved across recreation, and setUpMap
     * treats a non-null value as a loaded route.
     */
    private ArrayList<ParagensCarreira> lseg_col;
    /**
     * Bounds of the drawn stops, ordered [min lon, min lat, max lon, max lat] by createBbox. A 0
     * in any slot means "not set yet".
     */
    double[] bbox = new double[]{0, 0, 0, 0};
    private int codOp, codCarr, modo, tipo;
    /**
     * pHoraV and nHoraV hold the previous and next departure times from the last timetable. The
     * left and right arrows use them to re-anchor the query.
     */
    private String opNome, carrNome, carrN, opSigla, pHoraV, nHoraV;
    private double lat1 = 0;
    private double lon1 = 0;
    private String morada1 = "";
    /**
     * When codPar and horaPar are both non-empty, getCarreiraTT asks for the trip passing this
     * stop at that time instead of the trip from horaV.
     */
    private String codPar = "";
    private String horaPar = "";
    private String parNome = "";
    /**
     * Position of the last tapped marker. 0 means none, and the Street View button then starts
     * without coordinates.
     */
    private double mLat = 0, mLon = 0;
    private boolean showHelp = false;
    /**
     * Favourite lines from SqlData. getCarreiraTT matches codCarr against their Id to choose the
     * star icon.
     */
    List<Line> lstCF = new ArrayList<>();
    /**
     * Rebuilt by buildOutput from the timetable's line. This is what the star button adds or
     * removes.
     */
    Line thisLine = new Line();
    boolean isFav = false;

    /**
     * Date and time of the current query, in dateformat and timeformat text. They start at "now"
     * in onCreate.
     */
    String dataV, horaV;

    /**
     * Picker defaults. mMonth is 1-based, so the date dialog receives mMonth - 1 and onDateSet
     * adds 1 back.
     */
    private int mYear, mMonth, mDay, mHour, mMinute;
    Calendar cal;

    private StopsCarreiraAdapter ls_arrayAdapter;
    /**
     * Text encodings of the path and its stops, written by buildOutput and parsed by addRoute and
     * addStops. See buildOutput for their format.
     */
    private StringBuilder rota;
    private StringBuilder rota_pnts;
    private Spinner spDiaTipo;
    private RecyclerView rvCarreira;
    Button btTRvoos;

    ImageButton ibData, ibHora, ibLineFav, btSV;
    Button btAltDataHoraDone, btHoraViagem;
    ImageButton btLeft, btRight;
    ImageView ivborder0, ivModoT;
    ProgressBar progressBar;
    TextView tvData, tvHora, tvNcarr0;

    private ConstraintLayout painel_data_hora;

    /**
     * Wires the views and reads the route from the extras. It sends the first timetable request
     * only when codCarr, codOp and modo are positive.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_horarios_carreira);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        ivModoT = findViewById(R.id.ivModoT);
        ivborder0 = findViewById(R.id.ivborder0);
        ivborder0.setVisibility(View.INVISIBLE);

        tvNcarr0 = findViewById(R.id.tvNcarr0);
        tvNcarr0.setVisibility(View.GONE);

        dateformat = new SimpleDateFormat("dd-MM-yyyy", Locale.UK);
        timeformat = new SimpleDateFormat("HH:mm", Locale.UK);

        // Defaulting to the current moment makes the first request ask for the next trip from now.
        Calendar now = Calendar.getInstance();
        horaV = timeformat.format(now.getTime());
        dataV = dateformat.format(now.getTime());

        painel_data_hora = findViewById(R.id.painel_data_hora);
        ibData = findViewById(R.id.ibData);
        ibData.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                show_Datepicker();
            }
        });
        ibHora = findViewById(R.id.ibHora);
        ibHora.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                show_Timepicker();
            }
        });
        tvData = findViewById(R.id.tvData);
        tvHora = findViewById(R.id.tvHora);

        btAltDataHoraDone = findViewById(R.id.btAltDataHoraDone);
        // Re-queries only when the panel's date or time differs from the current query. Clearing
        // horaPar makes getCarreiraTT use horaV rather than a stop anchor, and clearing the map
        // drops the old polylines and markers.
        btAltDataHoraDone.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                painel_data_hora.setVisibility(View.GONE);

                if ((dataV != null && !dataV.equals(tvData.getText().toString())) || (horaV != null && !horaV.equals(tvHora.getText().toString()))) {
                    dataV = tvData.getText().toString();
                    horaV = tvHora.getText().toString();
                    // Limpar paragem/hora seleccionados
                    horaPar = "";
                    // Clear map
                    if (mMap != null) { mMap.clear(); }
                    // Obter percurso a partir da hora definida
                    getCarreiraTT();
                }
            }
        });

        btHoraViagem = findViewById(R.id.btHoraViagem);
        btHoraViagem.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                // Flights (codOp 99) pick their day from the spinner, so the time panel is never
                // opened for them.
                if (codOp != 99) {
                    // Definir data e hora por omissão
                    tvData.setText(dataV);
                    tvHora.setText(horaV);
                    painel_data_hora.setVisibility(View.VISIBLE);
                }
            }
        });

        btLeft = findViewById(R.id.ibLeft);
        btRight = findViewById(R.id.ibRight);
        // Hidden until a timetable reports a previous departure in getTimetableResultList.
        btLeft.setVisibility(View.INVISIBLE);

        // Missing int extras read as 0, which fails the check before getCarreiraTT, so no request
        // is sent.
        Bundle extras = this.getIntent().getExtras();
        if(extras != null) {
            codOp = extras.getInt("codOp");
            codCarr = extras.getInt("codCarr");
            opNome = extras.getString("opNome");
            carrNome = extras.getString("carrNome");
            carrN = extras.getString("carrN");
            modo = extras.getInt("modo");
            tipo = extras.getInt("tipo");
            codPar = extras.getString("codPar", "");
            horaPar = extras.getString("horaPar", "");
            parNome = extras.getString("parNome", "");
            lat1 = extras.getDouble("lat1", 0);
            lon1 = extras.getDouble("lon1", 0);
            morada1 = extras.getString("morada1", "");

            // modo picks the icon and title. Mode 1 shows the route number badge, and uses the
            // tram icon only for codOp 1 with tipo 2. Mode 5 also hides constraintLayout2 and
            // shows paragensOpcoes.
            switch (modo) {
                case 1:
                    // Autocarros
                    ivborder0.setVisibility(View.VISIBLE);
                    if (carrN != null) {
                        tvNcarr0.setText(carrN);
                        tvNcarr0.setVisibility(View.VISIBLE);
                    }
                    if (codOp == 1 && tipo == 2) {
                        ivModoT.setImageResource(R.drawable.small_tram);
                        getSupportActionBar().setTitle(R.string.electricos);
                    } else {
                        ivModoT.setImageResource(R.drawable.small_bus);
                        getSupportActionBar().setTitle(R.string.autocarros);
                    }
                    break;
                case 2:
                    // Metro
                    ivModoT.setImageResource(R.drawable.subway);
                    getSupportActionBar().setTitle(R.string.metro);
                    break;
                case 3:
                    // Comboios
                    ivModoT.setImageResource(R.drawable.train);
                    getSupportActionBar().setTitle(R.string.comboios);
                    break;
                case 4:
                    // Barcos
                    ivModoT.setImageResource(R.drawable.ferry);
                    getSupportActionBar().setTitle(R.string.barcos);
                    break;
                case 5:
                    // Aeroportos
                    ivModoT.setImageResource(R.drawable.airport);
                    getSupportActionBar().setTitle(R.string.aeroportos);

                    View view = this.findViewById(R.id.constraintLayout2);
                    view.setVisibility(View.GONE);
                    view = this.findViewById(R.id.paragensOpcoes);
                    view.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        }
        ivModoT.setColorFilter(ContextCompat.getColor(myContext, R.color.light_grey), PorterDuff.Mode.SRC_ATOP);

        // Stays false until setUpMap runs from onMapReady. addMarkers and drawRoute's camera move
        // do nothing before then.
        isMapReady = false;
        setUpMapIfNeeded();

        // Apresentar lista de paragens
        rvCarreira = findViewById(R.id.rvHorarioCarreira);
        RecyclerView.LayoutManager lm = new LinearLayoutManager(this);
        rvCarreira.setLayoutManager(lm);
        // Linhas divisórias
        DividerItemDecoration itemDecorator = new DividerItemDecoration(myContext, DividerItemDecoration.VERTICAL);
        rvCarreira.addItemDecoration(itemDecorator);

        // Tipos de dia
        spDiaTipo = findViewById(R.id.sp_dias_tipo);

        btTRvoos = findViewById(R.id.bt_realtime_voos);
        // For flights, the spinner lists 15 days: today and the next 14. They use the same
        // dd-MM-yyyy text that getCarreiraTT sends as dataV.
        if(codOp != 99) {
            btTRvoos.setVisibility(View.GONE);
        } else {
            List<String> spinnerArray =  new ArrayList<>();
            Calendar c = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.UK);
            c.add(Calendar.DATE, 0);
            spinnerArray.add(sdf.format(c.getTime()));
            for(int i = 0; i < 14; i++) {
                c.add(Calendar.DATE, 1);
                spinnerArray.add(sdf.format(c.getTime()));
            }
            ArrayAdapter<String> spv_adapter = new ArrayAdapter<>(this,
                    android.R.layout.simple_spinner_item, spinnerArray);

            spv_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spDiaTipo.setAdapter(spv_adapter);
            spDiaTipo.setSelection(0, false);

            View ivHora = this.findViewById(R.id.iv_hora);
            ivHora.setVisibility(View.GONE);
            btTRvoos.setVisibility(View.VISIBLE);
            btTRvoos.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View v) {
                    try {
                        String url = "";

                        // The page URL is built from the UI language and codCarr, with a general
                        // page as the default. Any failure, such as no app able to open the link,
                        // is swallowed.
                        String lang = getResources().getConfiguration().locale.getLanguage();
                        switch (codCarr) {
                            case 41011:
                                url = "https://www.aeroportoporto.pt/" + lang + "/opo/voos-e-destinos/encontrar-voos/chegadas-em-tempo-real#departures";
                                break;
                            case 41012:
                                url = "https://www.aeroportoporto.pt/" + lang + "/opo/voos-e-destinos/encontrar-voos/chegadas-em-tempo-real";
                                break;
                            case 41021:
                                url = "https://www.aeroportolisboa.pt/" + lang + "/lis/voos-e-destinos/encontrar-voos/chegadas-em-tempo-real#departures";
                                break;
                            case 41022:
                                url = "https://www.aeroportolisboa.pt/" + lang + "/lis/voos-e-destinos/encontrar-voos/chegadas-em-tempo-real";
                                break;
                            case 41031:
                                url = "https://www.aeroportofaro.pt/" + lang + "/fao/voos-e-destinos/encontrar-voos/chegadas-em-tempo-real#departures";
                                break;
                            case 41032:
                                url = "https://www.aeroportofaro.pt/" + lang + "/fao/voos-e-destinos/encontrar-voos/chegadas-em-tempo-real";
                                break;
                            default:
                                url = "https://www.aeroportolisboa.pt/" + lang + "/";
                        }
                        Uri uri = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    } catch(Exception e) {
                    }
                }
            });
        }

        progressBar = findViewById(R.id.pbar);
        TextView tvLinha = findViewById(R.id.tvNomeCarr);
        tvLinha.setText(carrNome);

        ibLineFav = findViewById(R.id.ibAdd2Favoritos);
        ibLineFav.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(android.view.View v) {
                //Add to Favs
                changeFav(thisLine);
            }
        });

        // tipo may be 0 here, unlike the other codes. Favourites load before the first request so
        // the star can be set when it runs.
        if (codCarr > 0 && codOp > 0 && modo > 0 && tipo >= 0) {
            SqlData data = new SqlData(myContext);
            opSigla = data.getOpSigla(codOp);
            lstCF = data.getCarFavorito(this, 0);
            data.close();

            TextView tvTipoop = findViewById(R.id.tvNomeOperador);
            tvTipoop.setText(opSigla);

            // Horários
            getCarreiraTT();
        }

        // Any day change clears the map and fetches again. For flights this is how a new date
        // reaches getCarreiraTT.
        spDiaTipo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
                if (mMap != null) { mMap.clear(); }
                getCarreiraTT();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        btSV = findViewById(R.id.bt_streetviewH);
        btSV.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                try {
                    Intent intent = new Intent().setClass(myContext, StreetViewActivity.class);
                    // Coordinates are passed only after a marker tap has set mLat and mLon.
                    // Otherwise StreetViewActivity gets no position.
                    if (mLat != 0 && mLon != 0) {
                        intent.putExtra("parentAct", "HorariosCarreiraAct");
                        intent.putExtra("lat1", mLat);
                        intent.putExtra("lon1", mLon);
                    }
                    startActivity(intent);
                } catch (Exception e) {}
            }
        });

        // With a known next departure, the query re-anchors at the current stop and that time.
        // Otherwise horaV moves forward one minute and codPar is cleared, forcing the general
        // request. For example, "08:15" becomes "08:16", which is past the trip buildOutput just
        // showed.
        btRight.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                try {
                    if (nHoraV != null && nHoraV.length() > 0 && codPar != null) {
                        horaPar = nHoraV;
                        // Clear map
                        if (mMap != null) { mMap.clear(); }
                        // Obter percurso a partir da hora definida
                        getCarreiraTT();
                    } else if (horaV != null && horaV.length() > 0) {
                        // Incrementar 1 minuto
                        SimpleDateFormat timeformat = new SimpleDateFormat("HH:mm", Locale.UK);
                        try {
                            Date date = timeformat.parse(horaV);
                            // Only the time was parsed, so adding a minute to "23:59" gives
                            // "00:00" while dataV stays the same.
                            Calendar cal = Calendar.getInstance();
                            cal.setTime(date);
                            cal.add(Calendar.MINUTE, 1);
                            horaV = timeformat.format(cal.getTime());
                            if (mMap != null) { mMap.clear(); }
                            // Limpar paragem seleccionada
                            codPar = null;
                            // Obter percurso a partir da hora definida
                            getCarreiraTT();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {}
            }
        });

        btLeft.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                try {
                    // Works only when the last timetable reported a previous departure and a stop
                    // to anchor it on.
                    if (pHoraV != null && pHoraV.length() > 0 && codPar != null) {
                        horaPar = pHoraV;
                        // Clear map
                        if (mMap != null) { mMap.clear(); }
                        // Obter percurso a partir da hora definida
                        getCarreiraTT();
                    }
                } catch (Exception e) {}
            }
        });
    }

    /**
     * Compares day-level text, so the time of day is ignored.
     */
    private boolean isToday(Date date) {
        Calendar now = Calendar.getInstance();
        SimpleDateFormat dateformat = new SimpleDateFormat("dd-MM-yyyy", Locale.UK);
        return dateformat.format(now.getTime()).equals(dateformat.format(date));
    }

	/* ***************************** */
	/*          Map                  */
	/* ***************************** */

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
            mMap.setOnMapClickListener(this);
            mMap.setOnMarkerClickListener(this);
            setUpMap();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Retries getting the map when an earlier attempt has not yet produced mMap.
        setUpMapIfNeeded();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        //Cancel Queue
        if (AppSingleton.getInstance(this).getRequestQueue() != null) {
            // Must use the same tag as the requests queued in getCarreiraTT, or they will not be
            // cancelled when the screen is destroyed.
            AppSingleton.getInstance(this).cancelPendingRequests("HorarioCarreira");
        }
    }

    /**
     * Sets up the map if it is possible to do so (i.e., the Google Play services APK is correctly
     * installed) and the map has not already been instantiated...
     */
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            // Try to obtain the map from the SupportMapFragment.
            SupportMapFragment mapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapPercCarr));
            // onMapReady will be called back with the map once it is available.
            mapFragment.getMapAsync(this);
        }
    }

    /**
     * This should only be called once and when we are sure that {@link #mMap} is not null.
     */
    private void setUpMap() {
        // Zoom Lisboa
        if (lseg_col == null) {
            try {
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(38.733709, -9.145184), 16));
            } catch (Exception e) {}
        }
        // Set even when moveCamera threw, so markers and camera fitting can proceed.
        isMapReady = true;
    }

    private String getTodayDate() {
        Calendar now = Calendar.getInstance();
        return dateformat.format(now.getTime());
    }

    /**
     * Horários Carreiras
     * Input Params:
     * modo, codCarr, codOp
     */

    private void getCarreiraTT() {
        // The flight branch always replaces dataV with the spinner's date and horaV with "05:00".
        // For other modes, the user's values are kept and only a missing date is filled with
        // today.
        if (codOp > 0 && codCarr > 0) {
            if (codOp != 99 ) {
                if (dataV == null) {
                    dataV = getTodayDate();
                }
            } else {
                // Aeroportos
                dataV = spDiaTipo.getSelectedItem().toString();
                horaV = "05:00";
            }

            // Operador preferido?
            if (codCarr > 0 && lstCF.size() > 0) {
                // Only switches the star to full when codCarr is found. An empty list skips the
                // check entirely.
                isFav = false;
                for (Line line : lstCF) {
                    if (line.Id == codCarr) {
                        isFav = true;
                        break;
                    }
                }
                // Mostrar indicação de favorito
                if (isFav) {
                    ibLineFav.setImageDrawable(ContextCompat.getDrawable(myContext, R.drawable.star_full));
                }
            }

            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
            // An earlier date or time's request still pending is dropped, so its trip does not
            // replace this one's.
            AppSingleton.getInstance(this).cancelPendingRequests("HorarioCarreira");
            // Mostrar horários da carreira a partir da hora de uma paragem
            if (codPar != null && !codPar.equals("") && !horaPar.equals("")) {
                // The stop-anchored form needs both a stop code and a time. Otherwise the whole
                // trip is requested from dataV and horaV.
                StringRequest sr = Services.getTimetableByParTime(myContext, String.valueOf(codOp), String.valueOf(codCarr), dataV, horaPar, codPar,"1");
                AppSingleton.getInstance(this).addToRequestQueue(sr, "HorarioCarreira");
            } else {
                // Mostrar horários da carreira
                StringRequest sr = Services.getTimetable(myContext, String.valueOf(codOp), String.valueOf(codCarr), dataV, horaV,"1");
                AppSingleton.getInstance(this).addToRequestQueue(sr, "HorarioCarreira");
            }
        }
    }

    /**
     * Receives the parsed timetable. Without a line, it shows "no results" and hides both arrows.
     * With a line, the list and map are rebuilt, and the arrows show as follows: right always,
     * left only when a previous departure exists.
     */
    public void getTimetableResultList(Timetable tt) {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }

        if (tt != null && tt.Line != null) {
            // Apresentar resultado das viagens encontradas
            buildOutput(tt);

            // Hora Próxima saída
            if (tt.PrevDep != null) {
                // Apresentar botão de saída anterior
                pHoraV = tt.PrevDep;
                // Hora da saída seguinte
                nHoraV = tt.NextDep;
                // Código da Paragem Actual
                codPar = tt.NPDepCodPar;

                btLeft.setVisibility(View.VISIBLE);
            } else {
                pHoraV = null;
                nHoraV = null;
                btLeft.setVisibility(View.INVISIBLE);
            }

            btRight.setVisibility(View.VISIBLE);

            // Mostrar ajuda?
            if (codOp != 99) {
                // Help tooltips are chained. The tip on btHoraViagem opens the tip on btRight when
                // dismissed, and each tip is shown only if checkHelpStatus allows it for that
                // anchor.
                SqlData data = new SqlData(myContext);
                showHelp = data.getPreference("showHelp");
                data.close();
                if (showHelp) {
                    checkHelpStatus(btHoraViagem, Gravity.TOP, getString(R.string.Help_HorariosCarreira_BtHoraViagem), false, new SimpleTooltip.OnDismissListener() {
                        @Override
                        public void onDismiss(SimpleTooltip tooltip) {
                            checkHelpStatus(btRight, Gravity.START, getString(R.string.Help_HorariosCarreira_BtRight), false, null);
                        }
                    });
                }
            }
        } else {
            btHoraViagem.setText(getString(R.string.noResults));
            btLeft.setVisibility(View.INVISIBLE);
            btRight.setVisibility(View.INVISIBLE);
            Toast.makeText(getApplicationContext(), getString(R.string.noResults), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Turns the timetable into list rows, the trip's time label and the encoded path, then draws
     * it. It also records the line in thisLine for the favourite star.
     */
    private void buildOutput(Timetable timetable) {
        TimetableLine tt = timetable.Line;
        if (tt != null) {
            thisLine = new Line();
            thisLine.Id = tt.Id;
            thisLine.Name = tt.Name;
            thisLine.OpName = tt.OpName;
            thisLine.CodOp = codOp;
            List<Segment> lsegs = tt.Segments;
            lseg_col = new ArrayList<>();
            if (lsegs.size() > 0) {
                btHoraViagem.setVisibility(View.VISIBLE);

                // Today's trips show just the start time. Other days show the full date text when
                // GetDateTimeAsString returns one, and fall back to the time otherwise.
                String iniHora = lsegs.get(0).Begin.DateTime_str;
                if(isToday(lsegs.get(0).Begin.GetDateTime())){
                    btHoraViagem.setText(iniHora);
                } else {
                    String rawDateStr = lsegs.get(0).Begin.GetDateTimeAsString();
                    if(rawDateStr != null) {
                        btHoraViagem.setText(rawDateStr);
                    } else {
                        btHoraViagem.setText(iniHora);
                    }
                }

                // Moving horaV to the shown trip's start lets the time panel and the "+1 minute"
                // arrow continue from this trip.
                horaV = lsegs.get(0).Begin.DateTime_str;

                // One row per segment start, numbered from 1. SelPar marks the row whose stop
                // equals codPar. Flight rows also carry the leg's end stop, end time, operator and
                // name.
                for (int x = 0; x < lsegs.size(); x++) {
                    ParagensCarreira tp = new ParagensCarreira();
                    tp.Nome_Paragem = lsegs.get(x).Begin.Name;
                    tp.N = x+1;
                    tp.Lat = lsegs.get(x).Begin.Coord.Lat;
                    tp.Lon = lsegs.get(x).Begin.Coord.Lon;
                    tp.Cod_Paragem = lsegs.get(x).Begin.Id;
                    tp.SelPar = tp.Cod_Paragem.equals(codPar);
                    tp.Hora = lsegs.get(x).Begin.DateTime_str;
                    if (codOp == 99) {
                        tp.Nome_Paragem_Fim = lsegs.get(x).End.Name;
                        tp.Hora_Fim = lsegs.get(x).End.DateTime_str;
                        tp.Operador = lsegs.get(x).OpName;
                        tp.Nome_Carreira = lsegs.get(x).Name;
                    }
                    lseg_col.add(tp);
                }

                // Non-flight trips get an extra row for the last segment's end stop, so 3 segments
                // give rows 1 to 4.
                if (codOp != 99) {
                    ParagensCarreira tp2 = new ParagensCarreira();
                    tp2.Nome_Paragem = lsegs.get(lsegs.size() - 1).End.Name;
                    tp2.N = lseg_col.size()+1;
                    tp2.Lat = lsegs.get(lsegs.size() - 1).End.Coord.Lat;
                    tp2.Lon = lsegs.get(lsegs.size() - 1).End.Coord.Lon;
                    tp2.Cod_Paragem = lsegs.get(lsegs.size() - 1).End.Id;
                    tp2.SelPar = false;
                    tp2.Hora = lsegs.get(lsegs.size() - 1).End.DateTime_str;
                    lseg_col.add(tp2);
                }
            } else {
                btHoraViagem.setVisibility(View.GONE);
            }

            if (codOp != 99) {
                // Tapping a stop hides the Street View button and zooms to the stop at level 18,
                // but only when it has non-zero coordinates.
                ls_arrayAdapter = new StopsCarreiraAdapter(HorariosCarreiraActivity.this, lseg_col, new StopsCarreiraAdapter.ItemListener() {
                    @Override
                    public void onItemClick(ParagensCarreira item) {
                        hideSVbutton();
                        try {
                            if (mMap != null && item.Lat != 0 && item.Lon != 0) {
                                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(item.Lat, item.Lon), 18));
                            }
                        } catch (Exception e) {
                        }
                    }
                });
                rvCarreira.setAdapter(ls_arrayAdapter);
                ls_arrayAdapter.notifyDataSetChanged();
            } else {
                StopsVoosAdapter adapter = new StopsVoosAdapter(HorariosCarreiraActivity.this, lseg_col, null);
                rvCarreira.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }

            // rota holds "{" then "[<x>lon lat;lon lat;...]" for each polyline of segment x, then
            // "}". rota_pnts holds "[lon§lat§id§name]" for each segment start, plus the last
            // segment's end. Both skip segments without CoordsList. For example, segment 0 with
            // one two-point line gives "{[<0>-9.1 38.7;-9.2 38.8;]}".
            rota = new StringBuilder("");
            rota_pnts = new StringBuilder("");

            if (lsegs.size() > 0) {
                // Rota
                for (int x=0; x < lsegs.size(); x++) {
                    if (lsegs.get(x).CoordsList != null) {
                        rota.append("{");
                        for (int z=0; z< lsegs.get(x).CoordsList.length; z++) {
                            rota.append("[<").append(String.valueOf(x)).append(">");
                            for (int i=0; i< lsegs.get(x).CoordsList[z].length; i++) {
                                rota.append(lsegs.get(x).CoordsList[z][i].Lon).append(" ").append(lsegs.get(x).CoordsList[z][i].Lat).append(";");
                            }
                            rota.append("]");
                        }
                        rota.append("}");
                        // Arrays de paragens por carreira
                        rota_pnts.append("[").append(lsegs.get(x).Begin.Coord.Lon).append("§").append(lsegs.get(x).Begin.Coord.Lat).append("§").append(lsegs.get(x).Begin.Id).append("§").append(lsegs.get(x).Begin.Name).append("]");
                        if (x == lsegs.size()-1) {
                            rota_pnts.append("[").append(lsegs.get(x).End.Coord.Lon).append("§").append(lsegs.get(x).End.Coord.Lat).append("§").append(lsegs.get(x).End.Id).append("§").append(lsegs.get(x).End.Name).append("]");
                        }
                    }
                }

                drawRoute();
            }
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.noResults), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Draws the polylines first, then the markers, which also widen bbox. It then fits the camera
     * to bbox plus 0.005 degrees on every side with 10 px padding.
     */
    public void drawRoute() {
        if (rota != null) {
            addRoute(rota.toString());

            if (rota_pnts != null)
                addStops(rota_pnts.toString());

            if (bbox != null) {
                LatLng sw = new LatLng(bbox[1]-0.00500, bbox[0]-0.00500);
                LatLng ne = new LatLng(bbox[3]+0.00500, bbox[2]+0.00500);
                try {
                    if (mMap != null && isMapReady) {
                        LatLngBounds bounds = new LatLngBounds(sw, ne);
                        mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 10));
                    }
                } catch (Exception e) {
                    // Mapa ainda sem dimensões: indicar tamanho explicitamente
                    if (mMap != null && isMapReady) {
                        LatLngBounds bounds = new LatLngBounds(sw, ne);
                        int width = getResources().getDisplayMetrics().widthPixels;
                        int height = convertDpToPx(276);
                        mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, width, height, 10));
                    }
                }
            }
        }
    }
    /**
     * Converts using the horizontal dpi over 160. For example, 276 dp at xdpi 320 gives 552 px.
     */
    private int convertDpToPx(int dp) {
        return Math.round(dp * (getResources().getDisplayMetrics().xdpi / 160.0F));
    }

    /**
     * Widens the box to include the point. A slot still at 0 takes the value directly. For
     * example, (38.7, -9.1) then (38.8, -9.2) leaves bbox = [-9.2, 38.7, -9.1, 38.8].
     */
    public void createBbox(double lat, double lng) {
        if (lat < bbox[1] || bbox[1] == 0) {
            bbox[1] = lat;
        }
        if (lat > bbox[3] || bbox[3] == 0) {
            bbox[3] = lat;
        }
        if (lng < bbox[0] || bbox[0] == 0) {
            bbox[0] = lng;
        }
        if (lng > bbox[2] || bbox[2] == 0) {
            bbox[2] = lng;
        }
    }

    /**
     * Parses each "[lon§lat§id§name]" group in order. Field 1 is latitude and field 0 is
     * longitude. Each group is added to bbox and marked on the map. The loop ends when nothing is
     * left, or when the rest holds no bracket pair.
     */
    public void addStops(String ruas) {
        if (ruas.length() > 0) {
            int lr;
            do {
                int ini,fim;
                ini = ruas.indexOf("[");
                fim = ruas.indexOf("]");
                lr = 0;

                if (ini >=0 && fim > 0) {
                    String tramosSelect = ruas.substring(ini+1, fim);

                    String[] values = tramosSelect.split("§");
                    double lat,lng;
                    lat = Double.parseDouble(values[1]);
                    lng = Double.parseDouble(values[0]);

                    //Criar Bbox
                    createBbox(lat, lng);

                    addMarkers(lat, lng, values[2], values[3]);

                    ruas = ruas.substring(fim + 1);
                    lr = ruas.length();
                }
            } while (lr != 0);
        }
    }

    /**
     * Parses each "[<x>...]" group into a Road of {lon, lat} pairs and hands it to DrawRoute with
     * the map. The braces between groups are skipped because the search restarts at the next "[".
     * An empty string ends the loop at once.
     */
    public void addRoute(String ruas) {
        int lr;
        do {
            int ini, fim;
            ini = ruas.indexOf("[");
            fim = ruas.indexOf("]");
            lr = 0;

            if (ini >=0 && fim > 0) {
                // Starting after the ">" skips the "<x>" segment index, so it is not parsed as a
                // coordinate.
                int fim2 = ruas.indexOf(">", ini);
                // Procurar as coordenadas a partir do último marcador
                if (fim2 > ini && fim2 < fim) {
                    ini = fim2;
                }

                // fim - 1 drops the trailing ";" before "]". This keeps split from yielding an
                // empty last point, so "-9.1 38.7;-9.2 38.8;" gives exactly two points.
                String tramosSelect = ruas.substring(ini+1, fim-1);
                String[] points = tramosSelect.split(";");
                Road road = new Road();
                road.mRoute = new double[points.length][2];
                for (int y=0; y < points.length; y++) {
                    String[] coords = points[y].split(" ");
                    for (int k=0; k < 2; k++) {
                        if (k < coords.length) {
                            road.mRoute[y][k] = Double.parseDouble(coords[k]);
                        }
                    }
                }

                new DrawRoute(road, mMap, "3", myContext, false);

                ruas = ruas.substring(fim + 1);
                lr = ruas.length();
            }
        } while (lr != 0);
    }

    /**
     * Markers are skipped until the map is ready. Any error is swallowed. The stop name is used as
     * both title and snippet.
     */
    public void addMarkers(double y, double x, String sid, String sname) {
        if (mMap != null && isMapReady) {
            try {
                //Marcadores
                BitmapDescriptor icon;
                icon = BitmapDescriptorFactory.fromResource(R.drawable.step);

                LatLng point = new LatLng(y, x);
                mMap.addMarker(new MarkerOptions().position(point)
                        .title(sname)
                        .snippet(sname)
                        .icon(icon));
            } catch (Exception e) {
            }
        }
    }

    /**
     * Função de alteração dinâmica da altura do componente Google Map v2
     * @param newH nova posição da guideline
     */
    private void resizeMap(int newH) {
        // Moves the guideline's begin offset to newH px, which changes how much height the map
        // gets in the layout.
        Guideline guideLineH = findViewById(R.id.guideline);
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) guideLineH.getLayoutParams();
        params.guideBegin = newH;
        guideLineH.setLayoutParams(params);
    }

    /**
     * Clearing the stored position makes the next Street View launch go without coordinates until
     * another marker is tapped.
     */
    public void hideSVbutton()
    {
        mLat = 0;
        mLon = 0;
        btSV.setVisibility(View.GONE);
    }

    /**
     * HELPERS
     */

    public void alert(String msg)
    {
        // Ends the loading state before showing the message, so the spinner does not stay visible.
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Seeds the dialog from dataV. The day, month and year fields are read in that order, and the
     * month is shifted to the dialog's 0-based form. The chosen date only goes into tvData; dataV
     * changes when Done is pressed.
     */
    private void show_Datepicker()
    {
        cal = Calendar.getInstance();

        // Date default
        if (dataV != null) {
            String[] dataVal = dataV.split("-");
            if (dataVal.length == 3) {
                mYear = Integer.parseInt(dataVal[2]);
                mMonth = Integer.parseInt(dataVal[1]);
                mDay = Integer.parseInt(dataVal[0]);
            }
        }

        // Create a new instance of DatePickerDialog and return it
        DatePickerDialog dpd = new DatePickerDialog(myContext, new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Atribuição manual para controlar o formato dos inteiros
                mMonth = monthOfYear + 1;
                mYear = year;
                mDay = dayOfMonth;

                Calendar c = Calendar.getInstance();
                c.set(year, monthOfYear, dayOfMonth, 0, 0 );
                tvData.setText(dateformat.format(c.getTime()));
            }
        }, mYear, mMonth -1, mDay);

        dpd.show();
    }

    /**
     * Seeds a 24-hour dialog from horaV's "HH:mm" parts. The chosen time is written to tvHora in
     * timeformat. Only hour and minute reach the text, whatever mYear, mMonth and mDay hold.
     */
    private void show_Timepicker()
    {
        // Date default
        if (horaV != null) {
            String[] horaVal = horaV.split(":");
            if (horaVal.length > 1) {
                mHour = Integer.parseInt(horaVal[0]);
                mMinute = Integer.parseInt(horaVal[1]);
            }
        }

        TimePickerDialog tmd = new TimePickerDialog(myContext, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

                // Atribuição manual para controlar o formato dos inteiros
                mHour = hourOfDay;
                mMinute = minute;

                Calendar c = Calendar.getInstance();
                c.set(mYear, mMonth - 1, mDay, hourOfDay, minute);

                tvHora.setText(timeformat.format(c.getTime()));
            }
        }, mHour, mMinute, true);

        tmd.show();
    }

    /**
     * Fills the panel with the current date and time. The query itself changes only when Done is
     * pressed.
     */
    public void BtSetHPNow(android.view.View view)
    {
        cal = Calendar.getInstance();

        //set data and hour (now)
        tvData.setText(dateformat.format(cal.getTime()));
        tvHora.setText(timeformat.format(cal.getTime()));
    }

    /**
     * Reads favourite status from the database rather than the isFav field. It then adds or
     * deletes the line, updates the star, and reloads lstCF so getCarreiraTT sees the change.
     */
    public void changeFav(Line line) {
        boolean isFav = line.isFavorita(myContext);
        SqlData data = new SqlData(myContext);

        if (!isFav) {
            if (data.newCarFavorito(5, line.Name, line.Id, line.CodOp, line.OpName)) {
                User user = data.isUserLogged();
                if (user != null) {
                    String uToken = user.Token;
                }

                ibLineFav.setImageDrawable(ContextCompat.getDrawable(myContext, R.drawable.yellow_star));
            }
        } else {
            data.delCarFavorito(line.Id);
            ibLineFav.setImageDrawable(ContextCompat.getDrawable(myContext, R.drawable.white_star));
        }
        lstCF = data.getCarFavorito(this, 0);
        data.close();
    }

    /**
     * Shows a modal tooltip that closes only on an inside touch, and only if SqlData.showHelp
     * allows it for this anchor. flagClosePrev picks the custom content layout; otherwise a
     * maximum width is set. The listener runs on dismiss, which is how tips are chained.
     */
    private void checkHelpStatus(android.view.View anchorV, int grav, String txt, boolean flagClosePrev, final SimpleTooltip.OnDismissListener listener) {

        SqlData data = new SqlData(myContext);
        // Obter ajuda contextualizada
        if (data.showHelp(anchorV, "Route1")) {
            if(flagClosePrev) {
                SimpleTooltip tooltip;
                tooltip = new SimpleTooltip.Builder(this)
                        .anchorView(anchorV)
                        .text(txt)
                        .gravity(grav)
                        .animated(true)
                        .transparentOverlay(false)
                        .dismissOnOutsideTouch(false)
                        .dismissOnInsideTouch(true)
                        .modal(true)
                        .onDismissListener(listener)
                        .contentView(R.layout.tooltip_custom, R.id.tv_text)
                        .build();
                tooltip.show();
            } else {
                SimpleTooltip tooltip;
                tooltip = new SimpleTooltip.Builder(this)
                        .anchorView(anchorV)
                        .text(txt)
                        .gravity(grav)
                        .animated(true)
                        .maxWidth(R.dimen.simpletooltip_max_width)
                        .transparentOverlay(false)
                        .dismissOnOutsideTouch(false)
                        .dismissOnInsideTouch(true)
                        .modal(true)
                        .onDismissListener(listener)
                        .build();
                tooltip.show();
            }
        }

        data.close();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        // Saves the list rows through Serializable so they can be read back in
        // onRestoreInstanceState.
        savedInstanceState.putSerializable("lseg_col", lseg_col);

        // Call super at last
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Restore state members from saved instance
        try {
            // A failed read is ignored, leaving lseg_col as it was.
            lseg_col = (ArrayList<ParagensCarreira>) savedInstanceState.getSerializable("lseg_col");
        } catch (Exception e) {}
    }

    @Override
    public void onMapClick(LatLng point) {
        hideSVbutton();
    }

    /**
     * Stores the tapped position and shows the Street View button. Returning false keeps the map's
     * default marker behaviour.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        if (marker == null) {
            return false;
        }

        mLat = marker.getPosition().latitude;
        mLon = marker.getPosition().longitude;
        btSV.setVisibility(View.VISIBLE);

        return false;
    }

    /**
     * Opens the stop timetable screen for the row's stop, line and operator, with tipo 0. The
     * origin position and address are forwarded only when both coordinates are non-zero. A null
     * row starts the screen with no extras.
     */
    public void goHorCompleto(ParagensCarreira pc) {
        Intent intent = new Intent().setClass(myContext, HorariosParagemActivity.class);

        if(pc != null) {
            intent.putExtra("codPar", pc.Cod_Paragem);
            intent.putExtra("parNome", pc.Nome_Paragem);
            intent.putExtra("codOp", codOp);
            intent.putExtra("codCarr", pc.CodCarr);
            intent.putExtra("opNome", pc.Operador);
            intent.putExtra("carrNome", pc.Nome_Carreira);
            intent.putExtra("carrN", pc.CarrNum);
            intent.putExtra("modo", pc.getModoInt());
            intent.putExtra("tipo", 0);

            if (lat1 != 0 && lon1 != 0) {
                intent.putExtra("lat1", lat1);
                intent.putExtra("lon1", lon1);
                intent.putExtra("morada1", morada1);
            }
        }

        startActivity(intent);
    }
}
