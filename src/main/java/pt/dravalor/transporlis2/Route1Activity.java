/*
 * An Android screen that takes a trip origin and destination, asks a route service for alternative
 * routes and lists them. onCreate fills the two points and the search options from the launching
 * intent, and touching either address box opens PesquisasActivity, whose answer reaches
 * onActivityResult. Whenever both points hold non-zero coordinates, goCalc turns dataP/horaP/minP
 * into a request date through getCalcDate and queues a Volley request tagged "Calc". getRouteCalc
 * receives the returned routes, keeps those with sections, shows them through RouteAltAdapter and
 * stores the trip with SqlData. Picking a listed route serializes it to JSON for Route2Activity.
 */
package pt.dravalor.transporlis2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;

import java.lang.reflect.Type;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class Route1Activity extends AppCompatActivity {

    /**
     * Tag for the Log.d calls in getCalcDate and updateValuesFromBundle.
     */
    private static final String TAG = "Route1Activity";

    /**
     * The activity itself, kept so the anonymous listeners can build intents and SqlData instances
     * without naming the outer class.
     */
    private final Context myContext = this;

    /**
     * Origin point. A coordinate of 0 counts as not set, and every recalculation check requires
     * all four coordinates to be non-zero.
     */
    private double lat1 = 0;
    private double lon1 = 0;
    private String morada1 = "";
    /**
     * Origin written as "[lat,lon]", rebuilt each time lat1 or lon1 is assigned and swapped with
     * coords2 in doChangeIniFim.
     */
    private String coords1 = "";

    /**
     * Destination point, handled the same way as the origin fields above.
     */
    private double lat2 = 0;
    private double lon2 = 0;
    private String morada2 = "";
    private String coords2 = "";

    /**
     * Option strings and the route type from FilterActivity or the launching intent, passed
     * unchanged to Services.getCalc and to SqlData.newPercurso.
     */
    String modosABCM = "1111";
    String ops = "";
    boolean isDepartureTime = true; // indica se a hora se refere a uma partida ou chegada
    int tipoPercurso = 1;
    /**
     * Overwritten by getCalcDate on every calculation, so any value from the intent is replaced
     * before the request is built.
     */
    boolean realTimeCalc = true;
    /**
     * Minutes added to the current time wherever this class reads the clock.
     */
    int addMin = 0;

    /**
     * Requested date as "dd-MM-yyyy", or null for today.
     */
    String dataP;
    /**
     * Either the hour alone, with minP holding the minutes, or "HH:mm" after goCalc has stored
     * getCalcDate's result.
     */
    String horaP;
    String minP;

    ProgressBar progressBar;

    /**
     * Route alternatives of the current calculation. goCalc replaces it with a new list,
     * getRouteCalc appends to it, and it is saved across recreation as JSON.
     */
    ArrayList<Routes> rte_col = null;
    ArrayList<RouteSection> rts_col = null;

    StringBuilder rota = null;
    StringBuilder rota_pnts = null;

    /**
     * Request codes that tell onActivityResult which screen answered.
     */
    private static final int SET_CALC_OPTIONS = 159;
    private final int SET_ORIGIN_LOCATION = 1237;
    private final int SET_DESTIN_LOCATION = 1238;
    /**
     * Margin used by getCalcDate to decide whether real-time results are requested.
     */
    private static final int MIN15 = 15 * 60 * 1000;    // 15 minutes in ms

    /**
     * Loaded from the "showHelp" preference in onCreate. It decides whether tooltips are offered
     * at all.
     */
    private boolean showHelp = false;
    /**
     * Set once routes have been shown, so the last tooltip in the help chain can point at a filled
     * list.
     */
    private boolean calcDone = false;

    RecyclerView rvAlt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets up the toolbar, reads the starting points and options from the intent, wires the
        // address boxes, swap and filter buttons, and starts a calculation at once when both
        // points are known.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_route1);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A missing "tipo" reads as 0 and takes the plain-key branch below.
            int tipo = extras.getInt("tipo");
            // Values 7 and 8 read the keys that the touch listeners below send to
            // PesquisasActivity. Any other value of 3 or more outside 5, 6, 12, 13 and 14 reads no
            // coordinates. The rest use the plain lat1/lat2 keys.
            if (tipo >= 3 && tipo != 5 && tipo != 6 && tipo != 12 && tipo != 13 && tipo != 14) {
                //noinspection IfCanBeSwitch
                if (tipo == 7) {
                    // For tipo 7 the origin uses plain keys and the destination uses the "02"
                    // keys, matching the extras put by the origin box's listener.
                    lat1 = extras.getDouble("lat1", 0);
                    lon1 = extras.getDouble("lon1", 0);
                    coords1 = "[" + lat1 + "," + lon1 + "]";

                    // The origin address is read only when the latitude is positive. Otherwise
                    // morada1 stays empty and the box may show the generic found-address text.
                    if (lat1 > 0)
                        morada1 = extras.getString("morada1", "");

                    lat2 = extras.getDouble("lat02", 0);
                    lon2 = extras.getDouble("lon02", 0);
                    coords2 = "[" + lat2 + "," + lon2 + "]";

                    morada2 = extras.getString("morada02", "");
                } else if (tipo == 8) {
                    // For tipo 8 the keys are mirrored: the origin comes from the "01" keys and
                    // the destination from the plain ones.
                    lat1 = extras.getDouble("lat01", 0);
                    lon1 = extras.getDouble("lon01", 0);
                    coords1 = "[" + lat1 + "," + lon1 + "]";

                    if (lat1 > 0)
                        morada1 = extras.getString("morada01", "");

                    lat2 = extras.getDouble("lat2", 0);
                    lon2 = extras.getDouble("lon2", 0);
                    coords2 = "[" + lat2 + "," + lon2 + "]";

                    morada2 = extras.getString("morada2", "");
                }
            } else {
                lat1 = extras.getDouble("lat1", 0);
                lon1 = extras.getDouble("lon1", 0);
                coords1 = "[" + lat1 + "," + lon1 + "]";

                if (lat1 > 0)
                    morada1 = extras.getString("morada1", "");

                lat2 = extras.getDouble("lat2", 0);
                lon2 = extras.getDouble("lon2", 0);
                coords2 = "[" + lat2 + "," + lon2 + "]";

                morada2 = extras.getString("morada2", "");
            }
            // Tipo 12 takes the options and computes the time from the current clock. Tipo 13 also
            // takes a given date and time.
            if (tipo == 12) {
                modosABCM = extras.getString("modosABCM", "1111");
                ops = extras.getString("ops", "");
                isDepartureTime = extras.getBoolean("isDepartureTime", true);
                tipoPercurso = extras.getInt("tipoPercurso", 1);
                realTimeCalc = extras.getBoolean("realTimeCalc", true);
                UpdDataP();
            } else if (tipo == 13) {
                modosABCM = extras.getString("modosABCM", "1111");
                ops = extras.getString("ops", "");
                isDepartureTime = extras.getBoolean("isDepartureTime", true);
                tipoPercurso = extras.getInt("tipoPercurso", 1);
                realTimeCalc = extras.getBoolean("realTimeCalc", true);
                // A null date or hour from the intent is allowed. UpdNewDataP and getCalcDate then
                // fall back to the current clock.
                dataP = extras.getString("dataP");
                horaP = extras.getString("horaP");
                UpdNewDataP();
            }
        }

        // Runs after the intent values are read, so only rte_col can come from a saved state.
        updateValuesFromBundle(savedInstanceState);

        progressBar = findViewById(R.id.pbar);

        final EditText etPartida = findViewById(R.id.et_partida);
        final EditText etChegada = findViewById(R.id.et_chegada);

        // The origin box shows the address, or a generic text when only coordinates are known. The
        // destination box shows text only when an address exists.
        if (morada1 != null && !morada1.equals(""))
            etPartida.setText(morada1);
        else if (lat1 != 0 && lon1 != 0)
            etPartida.setText(getString(R.string.address_found));
        if (morada2 != null && !morada2.equals(""))
            etChegada.setText(morada2);

        etPartida.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Acts only on the finger-up event, so a single tap opens one search screen.
                if (MotionEvent.ACTION_UP == event.getAction()) {

                    // The search screen gets this end's point and text, plus the other end's under
                    // the "02" keys, so both ends can come back in its result.
                    Intent intent = new Intent().setClass(myContext, PesquisasActivity.class);
                    intent.putExtra("tipo", 7);

                    if (lat1 != 0 && lon1 != 0) {
                        intent.putExtra("lat", lat1);
                        intent.putExtra("lon", lon1);
                    }
                    if (!etPartida.getText().toString().equals(""))
                        intent.putExtra("morada", etPartida.getText().toString());
                    if (lat2 != 0 && lon2 != 0) {
                        intent.putExtra("lat02", lat2);
                        intent.putExtra("lon02", lon2);
                    }
                    if (!etChegada.getText().toString().equals(""))
                        intent.putExtra("morada02", etChegada.getText().toString());

                    // Answered in onActivityResult under SET_ORIGIN_LOCATION.
                    startActivityForResult(intent, SET_ORIGIN_LOCATION);
                    // Returning false lets the EditText go on handling the touch itself, and
                    // performClick keeps click handling and accessibility events in step.
                    v.performClick();
                }
                return false;
            }
        });

        etChegada.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEvent.ACTION_UP == event.getAction()) {

                    Intent intent = new Intent().setClass(myContext, PesquisasActivity.class);
                    // Mirror of the origin listener: this end goes under the plain keys and the
                    // origin under the "01" keys.
                    intent.putExtra("tipo", 8);

                    if (lat2 != 0 && lon2 != 0) {
                        intent.putExtra("lat", lat2);
                        intent.putExtra("lon", lon2);
                    }
                    if (!etChegada.getText().toString().equals(""))
                        intent.putExtra("morada", etChegada.getText().toString());
                    if (lat1 != 0 && lon1 != 0) {
                        intent.putExtra("lat01", lat1);
                        intent.putExtra("lon01", lon1);
                    }
                    if (!etPartida.getText().toString().equals(""))
                        intent.putExtra("morada01", etPartida.getText().toString());

                    // Answered in onActivityResult under SET_DESTIN_LOCATION.
                    startActivityForResult(intent, SET_DESTIN_LOCATION);
                    v.performClick();
                }
                return false;
            }
        });

        // Swaps origin and destination and recalculates when both are set.
        ImageButton ib_troca_ini_fim = findViewById(R.id.ib_troca_ini_fim);
        ib_troca_ini_fim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                doChangeIniFim();
            }
        });

        // FilterActivity returns new options in onActivityResult under SET_CALC_OPTIONS.
        ImageButton ib_filter = findViewById(R.id.ib_filter);
        ib_filter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent().setClass(myContext, FilterActivity.class);
                startActivityForResult(intent, SET_CALC_OPTIONS);
            }
        });

        rvAlt = findViewById(R.id.rvSuggestedRoutes);
        rvAlt.setLayoutManager(new LinearLayoutManager(this));

        // Only a complete pair of non-zero points starts a calculation, here and after every point
        // change.
        if (lat1 != 0 && lon1 != 0 && lat2 != 0 && lon2 != 0)
            goCalc();

        SqlData db = new SqlData(myContext);
        // ver se é para mostrar dicas
        showHelp = db.getPreference("showHelp");
        db.close();
        // Tooltips are chained through dismiss listeners: filter button, then origin box, then the
        // route list, and the last one only if a calculation has already finished.
        if (showHelp)
            checkHelpStatus(ib_filter, Gravity.BOTTOM, getString(R.string.Help_Route1_BtFilter), false, new SimpleTooltip.OnDismissListener() {
                @Override
                public void onDismiss(SimpleTooltip tooltip) {
                    checkHelpStatus(etPartida, Gravity.START, getString(R.string.Help_Route1_BtPartida), false, new SimpleTooltip.OnDismissListener() {
                        @Override
                        public void onDismiss(SimpleTooltip tooltip) {
                            if (calcDone)
                                checkHelpStatus(rvAlt, Gravity.TOP, getString(R.string.Help_Route1_BtTempoReal), true, null);
                        }
                    });
                }
            });
    }

    /**
     * Splits horaP into hour and minutes, taking the current time when no hour was given. If a
     * date is given, the calendar is moved to that day, but only its hour and minute are read
     * later, so the date mainly matters through dataP itself.
     */
    private void UpdNewDataP() {
        Calendar now = Calendar.getInstance();
        // Month is zero-based in Calendar, hence the minus one. "05-03-2024" sets year 2024, month
        // index 2, day 5. A date without three parts leaves the calendar on today.
        if (dataP == null)
            now.add(Calendar.MINUTE, addMin);
        else {
            String[] aux_date = dataP.split("-");   // dd-MM-yyyy
            if (aux_date.length == 3)
                now.set(Integer.parseInt(aux_date[2]), Integer.parseInt(aux_date[1]) - 1, Integer.parseInt(aux_date[0]));
        }
        if (horaP == null) {
            String format = "HH:mm";
            SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.UK);

            String myDate = sdf.format(now.getTime());
            String[] aux_hour = myDate.split(":");   // hh:mm
            horaP = aux_hour[0];
            minP = aux_hour[1];
        } else {
            // "14:05" gives horaP "14" and minP "05". A value without a colon is left as is and
            // minP keeps its earlier value.
            String[] aux_hour = horaP.split(":");   // hh:mm
            if (aux_hour.length > 1) {
                horaP = aux_hour[0];
                minP = aux_hour[1];
            }
        }
    }

    /**
     * Same hour and minute split as UpdNewDataP, but it always starts from the current time plus
     * addMin and ignores dataP.
     */
    private void UpdDataP() {
        Calendar now = Calendar.getInstance();
        now.add(Calendar.MINUTE, addMin);
        if (horaP == null) {
            String format = "HH:mm";
            SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.UK);

            String myDate = sdf.format(now.getTime());
            String[] aux_hour = myDate.split(":");   // hh:mm
            horaP = aux_hour[0];
            minP = aux_hour[1];
        } else {
            String[] aux_hour = horaP.split(":");   // hh:mm
            if (aux_hour.length > 1) {
                horaP = aux_hour[0];
                minP = aux_hour[1];
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (AppSingleton.getInstance(this).getRequestQueue() != null) {
            // Drops the route requests that are still pending, so getRouteCalc is not called after
            // the screen is destroyed.
            AppSingleton.getInstance(this).cancelPendingRequests("Calc");
        }
    }

    /**
     * Swaps every origin field with the matching destination field through temporaries. The boxes
     * swap their shown text, which may be a favourite name rather than the address.
     */
    private void doChangeIniFim() {
        final EditText etPartida = findViewById(R.id.et_partida);
        final EditText etChegada = findViewById(R.id.et_chegada);

        double lat1_tmp = lat1;
        double lon1_tmp = lon1;
        String morada1_tmp = morada1;
        String coords1_tmp = coords1;
        String partidaText_tmp = etPartida.getText().toString();

        lat1 = lat2;
        lon1 = lon2;
        morada1 = morada2;
        coords1 = coords2;
        etPartida.setText(etChegada.getText().toString());

        lat2 = lat1_tmp;
        lon2 = lon1_tmp;
        morada2 = morada1_tmp;
        coords2 = coords1_tmp;
        etChegada.setText(partidaText_tmp);

        if (lat1 != 0 && lon1 != 0 && lat2 != 0 && lon2 != 0)
            goCalc();
    }

    /**
     * Stores the trip with short addresses (length 0 means no truncation) together with both
     * points and the current options.
     */
    private void savePercurso2BD() {
        SqlData db = new SqlData(this);
        db.newPercurso(getShortString(morada1, 0), getShortString(morada2, 0),
                lat1, lon1, lat2, lon2,
                modosABCM, tipoPercurso, ops, isDepartureTime
        );
        db.close();
    }

    /* Keeps the text before the first comma and the first "(", truncated to shortAddressLen - 1 characters when shortAddressLen > 0 */
    public String getShortString(String s, int shortAddressLen) {
        // "Rua A, 10 (Lisboa)" becomes "Rua A". With shortAddressLen 5, "Avenida" becomes "Aven".
        String ress;
        String[] aux = s.split(",");
        ress = aux[0];
        aux = ress.split("\\(");
        ress = aux[0];
        if (ress.length() > shortAddressLen && shortAddressLen > 0)
            ress = ress.substring(0, shortAddressLen - 1);
        return ress;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both address results use the "lat1", "lon1" and "morada1" keys. The box shows the
        // favourite name when one is given, while morada1 or morada2 always keeps the address.
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == SET_ORIGIN_LOCATION) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    Bundle extras = data.getExtras();
                    if (extras != null) {

                        // Missing coordinates read as 0, which leaves the point counted as unset.
                        double lat_tmp = extras.getDouble("lat1", 0);
                        double lon_tmp = extras.getDouble("lon1", 0);
                        String morada = extras.getString("morada1", "");
                        String nomeFav = extras.getString("nomeFav", "");
                        int tipoObj = extras.getInt("tipo", 0);

                        final EditText etPartida = findViewById(R.id.et_partida);
                        if (!nomeFav.equals("")) {
                            etPartida.setText(nomeFav);
                        } else
                            etPartida.setText(morada);

                        morada1 = morada;
                        lat1 = lat_tmp;
                        lon1 = lon_tmp;
                        coords1 = "[" + lat1 + "," + lon1 + "]";
                    }
                }
            }
        } else if (requestCode == SET_DESTIN_LOCATION) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    Bundle extras = data.getExtras();

                    if (extras != null) {

                        double lat_tmp = extras.getDouble("lat1", 0);
                        double lon_tmp = extras.getDouble("lon1", 0);
                        String morada = extras.getString("morada1", "");
                        String nomeFav = extras.getString("nomeFav", "");
                        int tipoObj = extras.getInt("tipo", 0);

                        final EditText etChegada = findViewById(R.id.et_chegada);
                        if (!nomeFav.equals("")) {
                            etChegada.setText(nomeFav);
                        } else
                            etChegada.setText(morada);

                        morada2 = morada;
                        lat2 = lat_tmp;
                        lon2 = lon_tmp;
                        coords2 = "[" + lat2 + "," + lon2 + "]";
                    }
                }
            }
        } else if (requestCode == SET_CALC_OPTIONS && resultCode == RESULT_OK) {
            if (data != null) {
                Bundle extras = data.getExtras();
                if (extras != null) {
                    // These reads have no defaults, so a key missing from the filter result
                    // becomes null for the strings and 0 for the route type.
                    modosABCM = extras.getString("modosABCM");
                    ops = extras.getString("ops");
                    tipoPercurso = extras.getInt("tipoPercurso");
                }
            }
        }
        // Runs after every returned screen, including a cancelled one, so coming back with both
        // points set always starts a new calculation.
        if (lat1 != 0 && lon1 != 0 && lat2 != 0 && lon2 != 0)
            goCalc();
    }

    /**
     * Builds the request date as "dd-MM-yyyy HH:mm" and sets realTimeCalc. dataCalc holds the
     * requested instant in epoch milliseconds: local midnight of the day plus the requested hours
     * and minutes.
     */
    private String getCalcDate(String aux_dataP, String aux_horaP, String auxMin_dataP) {

        String hh, mm;

        long dataCalc;

        long time = System.currentTimeMillis(); // GMT time

        TimeZone tz = TimeZone.getTimeZone("Europe/Lisbon");
        // check if daylight time savings
        boolean isDst = tz.useDaylightTime();
        // Only logged. The calculation relies on the default time zone, not on this zone.
        if (isDst)
            Log.d(TAG, "Uses daylight savings time...");

        // Current time shifted by addMin. It supplies today's date string, the fallback hour and
        // the clock used in the comparisons below.
        Calendar now = Calendar.getInstance();
        now.add(Calendar.MINUTE, addMin);

        String format = "dd-MM-yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.UK);

        String myDate = sdf.format(now.getTime());
        String dataReq = aux_dataP;

        if (aux_dataP == null) {
            // With a +1 h offset at 00:30 local (23:30 UTC), (time + 3,600,000) mod 86,400,000 is
            // 1,800,000, so 30 minutes are removed and local midnight remains.
            dataCalc = time;
            // A missing date starts from the epoch-millisecond count cut back to local midnight,
            // as a parsed date does. The requested hours and minutes are then added on top of that.
            dataCalc -= (dataCalc + TimeZone.getDefault().getOffset(dataCalc)) % (24 * 60 * 60 * 1000);   // 24 horas = 24*60*60*1000 mS
            dataReq = myDate;
        } else {
            // A given date is parsed as local midnight of that day in the default time zone.
            SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.UK);
            ParsePosition pos = new ParsePosition(0);
            dataCalc = dateFormat.parse(aux_dataP, pos).getTime();
        }

        // Hour sources, in order: the current time when none was given, an "HH:mm" value, or the
        // hour alone with the minutes taken from the third argument.
        if (aux_horaP == null) {
            format = "HH:mm";
            sdf = new SimpleDateFormat(format, Locale.UK);

            String[] aux_hour = sdf.format(now.getTime()).split(":");   // hh:mm
            hh = aux_hour[0];
            mm = aux_hour[1];
        } else {
            String[] aux_hour = aux_horaP.split(":");   // hh:mm
            if (aux_hour.length > 1) {
                hh = aux_hour[0];
                mm = aux_hour[1];
            } else {
                hh = aux_horaP;
                mm = auxMin_dataP;
            }
        }

        // Requested 14:05 adds 14 × 3,600,000 + 5 × 60,000 = 50,700,000 ms to midnight.
        dataCalc += TimeUnit.HOURS.toMillis(Integer.parseInt(hh)) +
                TimeUnit.MINUTES.toMillis(Integer.parseInt(mm)) +
                TimeUnit.SECONDS.toMillis(0);

        String hora = now.get(Calendar.HOUR_OF_DAY) + "";
        // Pads to two digits: "7" gives ("007").substring(1) = "07", and "12" gives
        // ("0012").substring(2) = "12".
        hora = ("00" + hora).substring(hora.length());
        String minutos = now.get(Calendar.MINUTE) + "";
        minutos = ("00" + minutos).substring(minutos.length());
        // data pedida
        String dateReq = dataReq + " " + hh + ":" + mm;

        // caso a data seja a actual e a hora pedida já tenha passado, usa a hora actual
        String dateNow;
        // Today at 10:00 with 09:30 requested gives "<today> 10:00". A later time or another day
        // keeps the requested "dd-MM-yyyy HH:mm".
        if (myDate.equals(dataReq) && now.getTimeInMillis() > dataCalc)
            dateNow = dataReq + " " + hora + ":" + minutos;
        else
            dateNow = dateReq;

        // Real-time results are asked for only when the requested instant is no later than now
        // plus 15 minutes. With now 10:00 the limit is 10:15.
        if (dataCalc <= (now.getTimeInMillis() + MIN15)) {
            realTimeCalc = true;
        } else {
            realTimeCalc = false;
        }

        return dateNow;
    }

    /**
     * Starts a new route calculation from the current points and options. The result reaches
     * getRouteCalc, and alert hides the progress bar for messages.
     */
    private void goCalc() {

        // aqui fazem-se as chamadas ao serviço
        rte_col = new ArrayList<>();    // <Alternativas de Rotas>

        // Language code of the device locale, sent so the service can answer in that language.
        String lang = getResources().getConfiguration().locale.getLanguage();

        // Points as "{lon1;lat1;lon2;lat2}", longitude first.
        rota_pnts = new StringBuilder("{" + lon1 + ";" + lat1 + ";" + lon2 + ";" + lat2 + "}");
        // "1" marks a departure time and "0" an arrival time.
        String myiOpt = isDepartureTime ? "1" : "0";

        String auxData = getCalcDate(dataP, horaP, minP);
        String[] aux_auxData = auxData.split(" ");
        // Stores the date and "HH:mm" hour just used, so later calculations and Route2Activity see
        // the same values. minP is not touched, since horaP now holds the colon.
        if (aux_auxData.length == 2) {
            dataP = aux_auxData[0];
            horaP = aux_auxData[1];
        }

        // Hidden again in getRouteCalc or alert.
        if (progressBar != null) progressBar.setVisibility(View.VISIBLE);

        StringRequest request = Services.getCalc(myContext, String.valueOf(lat1), String.valueOf(lon1),
                String.valueOf(lat2), String.valueOf(lon2),
                lang, modosABCM, ops, myiOpt, tipoPercurso, dataP, horaP, realTimeCalc);

        // The "Calc" tag must match the one cancelled in onDestroy. An earlier calculation still
        // pending is dropped, so its routes do not join this one's list.
        AppSingleton.getInstance(this).cancelPendingRequests("Calc");
        AppSingleton.getInstance(this).addToRequestQueue(request, "Calc");
    }

    /**
     * Keeps only routes that have at least one section and appends them to the list goCalc
     * created. An empty reply and a reply with no usable route both end in the same "no results"
     * toast.
     */
    public void getRouteCalc(List<Routes> rtes) {

        if (progressBar != null) progressBar.setVisibility(View.GONE);

        if (rtes.size() > 0) {

            for (Routes rtesi : rtes) {
                if (rtesi.RouteSections != null && rtesi.RouteSections.length > 0)
                    rte_col.add(rtesi);
            }

            if (rte_col.size() > 0) {
                buildAlternatives(rte_col);
                // The trip is stored only when at least one route can be shown.
                savePercurso2BD();

                calcDone = true;
                if (showHelp) {
                    SqlData db = new SqlData(myContext);
                    // The route list tooltip is offered here once the origin box's help has been
                    // recorded as seen, covering the case where calcDone was still false when the
                    // chained tooltip was dismissed.
                    boolean result = db.HelpVisto(findViewById(R.id.et_partida), "Route1");
                    if (result)
                        checkHelpStatus(rvAlt, Gravity.TOP, getString(R.string.Help_Route1_BtTempoReal), true, null);
                    db.close();
                }
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.noResults), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.noResults), Toast.LENGTH_LONG).show();
        }
    }

    private void buildAlternatives(ArrayList<Routes> routesArrayList) {

        // Each click opens Route2Activity with the chosen route as JSON.
        RouteAltAdapter adapter = new RouteAltAdapter(this, routesArrayList, new RouteAltAdapter.ItemListener() {
            @Override
            public void onItemClick(Routes item) {

                Intent intent = new Intent().setClass(myContext, Route2Activity.class);

                String json = new Gson().toJson(item);
                intent.putExtra("rte_json", json);
                // The points, options and date go along only when the origin has non-zero
                // coordinates.
                if (lat1 != 0 && lon1 != 0) {
                    intent.putExtra("lat1", lat1);
                    intent.putExtra("lon1", lon1);
                    intent.putExtra("lat2", lat2);
                    intent.putExtra("lon2", lon2);
                    intent.putExtra("morada1", morada1);
                    intent.putExtra("morada2", morada2);
                    intent.putExtra("modosABCM", modosABCM);
                    intent.putExtra("ops", ops);
                    intent.putExtra("isDepartureTime", isDepartureTime);
                    intent.putExtra("tipoPercurso", tipoPercurso);
                    intent.putExtra("realTimeCalc", realTimeCalc);
                    intent.putExtra("dataP", dataP);
                    intent.putExtra("horaP", horaP);
                }

                startActivity(intent);
            }
        });
        rvAlt.setAdapter(adapter);
    }

    /**
     * Shows one tooltip when SqlData.showHelp says this view's help on the "Route1" screen is due.
     * bottomVisible chooses the custom tooltip layout, and otherwise a width-limited default
     * tooltip is used.
     */
    private void checkHelpStatus(View viewAnchor, int position, String message, boolean bottomVisible, SimpleTooltip.OnDismissListener onDismissListener) {
        SqlData db = new SqlData(myContext);

        boolean result = db.showHelp(viewAnchor, "Route1");

        if (result) {
            if (bottomVisible) {
                SimpleTooltip tooltip = new SimpleTooltip.Builder(this)
                        .anchorView(viewAnchor)
                        .text(message)
                        .gravity(position)
                        .animated(true)
                        .transparentOverlay(false)
                        .onDismissListener(onDismissListener)
                        .contentView(R.layout.tooltip_custom, R.id.tv_text)
                        .build();
                tooltip.show();
            } else {
                SimpleTooltip tooltip = new SimpleTooltip.Builder(this)
                        .anchorView(viewAnchor)
                        .text(message)
                        .gravity(position)
                        .animated(true)
                        .maxWidth(R.dimen.simpletooltip_max_width)
                        .transparentOverlay(false)
                        .onDismissListener(onDismissListener)
                        .build();
                tooltip.show();
            }
        }

        db.close();
    }

    /**
     * Hides the progress bar as well, so a message ends the waiting state of a calculation.
     */
    public void alert(String string) {
        if (progressBar != null) progressBar.setVisibility(View.GONE);
        Toast.makeText(getApplicationContext(), string, Toast.LENGTH_LONG).show();
    }

    /**
     * update all of the UI's state variables from the bundle
     */
    private void updateValuesFromBundle(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("rte_col")) {
                try {
                    Gson gson = new Gson();
                    Type type = new TypeToken<List<Routes>>() {
                    }.getType();
                    // A saved null list is stored as the text "null", which Gson reads back as
                    // null. A parse failure is only logged, and rte_col keeps its current value.
                    rte_col = gson.fromJson(savedInstanceState.getString("rte_col"), type);
                } catch (Exception ex) {
                    Log.d(TAG, "updateValuesFromBundle: rte_col serialize exception -> " + ex.getMessage());
                }
            }
        }
    }

    /**
     * Saves the route alternatives to the bundle so the screen can be restored later.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        // The whole route list travels in the saved state as one JSON string under "rte_col", the
        // key updateValuesFromBundle reads.
        String rteAltJson = new Gson().toJson(rte_col);
        savedInstanceState.putString("rte_col", rteAltJson);

        super.onSaveInstanceState(savedInstanceState);
    }
}
