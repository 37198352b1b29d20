/*
 * Lists transit lines and opens the timetable screen, HorariosCarreiraActivity, for the line the
 * user taps or picks from search. Mode tabs (favourites, all, urban, electric, boats, trains,
 * special lines, special transport) set codOp and tipo. Each then filters the cached full list
 * lines_col or requests lines through getOpsCarreiras. getOperadores then rebuilds an operator tab
 * strip from the local database, and those tabs narrow the shown list again. Typing in the search
 * box schedules a delayed request whose results fill the auto-suggest drop-down. These paths share
 * lines_col, filtered_lines_col, codOp and tipo, so a mode must set codOp and tipo before it
 * requests.
 */
package pt.dravalor.transporlis2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.StringRequest;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class HorariosActivity extends AppCompatActivity {
    /**
     * Kept as a field so the anonymous listeners below can build intents and database helpers
     * without qualifying the outer activity.
     */
    private final Context myContext = this;
    /**
     * lat1 and lon1 stay 0 when no location was passed in, and the code that forwards them treats
     * a zero in either as no location.
     */
    private double lat1 = 0;
    private double lon1 = 0;
    private String morada1;
    /**
     * Only getCarreirasFavList stores into this field; the other methods open and close their own
     * local SqlData.
     */
    protected SqlData sql;
    /**
     * Favourite lines read from the local database; loaded in onCreate and reloaded after each
     * changeFav.
     */
    List<Line> carreirasFavList;
    List<Line> lines_col = null;
    List<Line> fav_lines_col = null;
    /**
     * The current mode tab's lines, used to restore the list when the clear button or the
     * all-operators tab is pressed.
     */
    List<Line> filtered_lines_col = null;
    LinesAdapter linesAdapter;
    AutoSuggestLinesAdapter autoSuggestLinesAdapter;
    RecyclerView lstLines;
    TabLayout tabs;
    TabLayout tabsOps;
    ProgressBar progressBar;
    ImageButton ibClear;
    ImageButton ibSearch;
    /**
     * Set true when getOpsCarreiras starts a request and false when getLinesResultList runs.
     */
    boolean inCalc = false;
    /**
     * codOp and tipo select what the server returns: 0 means every operator, and the mode tabs use
     * -1 urban, 1 with tipo 2 electric, -3 boats, -2 trains, -4 special lines and 99 special
     * transport. A negative value is sent as a category rather than an operator code (see
     * pesqLines).
     */
    int codOp = 0;
    int tipo = 0;
    boolean doSearch = true;
    private AppCompatAutoCompleteTextView etPesquisa;
    private static final int TRIGGER_AUTO_COMPLETE = 100;
    private static final long AUTO_COMPLETE_DELAY = 300;

    /**
     * Debounce timer for the search box; replaced on every edit and cancelled by the next edit and
     * in onDestroy.
     */
    private Timer timer;

    /**
     * Wires up the views and listeners, reads the caller's location and mode from the extras, and
     * selects the matching mode tab. It then loads favourites, lines and operators and starts the
     * help tooltips. The tab listeners must be registered before the tab is selected at the end,
     * because select() is what fires the loading for that mode.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_horarios);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Button btnav = findViewById(R.id.btNavHorarios);
        // Marks the timetable navigation button as the current one with its icon and colour.
        btnav.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.timetables_1, 0, 0);
        btnav.setTextColor(getResources().getColor(R.color.pear));

        etPesquisa = findViewById(R.id.et_pesquisas);
        lstLines = findViewById(R.id.rvLinhas);
        lstLines.setLayoutManager(new LinearLayoutManager(this));
        // add a divider after each item for more clarity
        lstLines.addItemDecoration(new DividerItemDecoration(myContext, DividerItemDecoration.VERTICAL));

        progressBar = findViewById(R.id.pbar);
        ibClear = findViewById(R.id.ib_clearH);
        // Clearing restores the list shown before the search for the current mode tab, taken from
        // the cache when it is filled and otherwise requested again.
        ibClear.setOnClickListener(new View.OnClickListener() {
                                       @Override
                                       public void onClick(View v) {
                                           // setText fires the TextWatcher below, whose
                                           // afterTextChanged makes this button visible again, so
                                           // the hide on the next line must come after it.
                                           etPesquisa.setText("");
                                           ibClear.setVisibility(View.GONE);
                                           // Tab 0 is favourites and tab 1 all lines; every other
                                           // tab keeps its lines in filtered_lines_col.
                                           if (tabs.getSelectedTabPosition() == 0) {
                                               getLinesFav();
                                           } else if (tabs.getSelectedTabPosition() == 1) {
                                               if (lines_col != null && lines_col.size() > 0)
                                                   getLinesResultList(lines_col);
                                               else
                                                   getOpsCarreiras();
                                           } else {
                                               if (filtered_lines_col != null && filtered_lines_col.size() > 0)
                                                   getLinesResultList(filtered_lines_col);
                                               else
                                                   getOpsCarreiras();
                                           }
                                       }
                                   }

        );
        ibSearch = findViewById(R.id.ib_search);
        ibSearch.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Needs at least two characters, the same as the
                                            // auto-suggest threshold, and filters only when the
                                            // adapter has rows; it sends no request.
                                            if (etPesquisa.getText().length() > 1) {
                                                doSearch = true;
                                                if (linesAdapter != null && linesAdapter.rs_size > 0)
                                                    linesAdapter.filter(etPesquisa.getText().toString());
                                            }
                                        }
                                    }

        );
        // The caller may pass a location (lat, lon, morada) and a starting mode (codOp, tipo);
        // missing keys give Bundle's defaults of 0 or null.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            lat1 = extras.getDouble("lat");
            lon1 = extras.getDouble("lon");
            morada1 = extras.getString("morada");
            codOp = extras.getInt("codOp");
            tipo = extras.getInt("tipo");
        }
        tabsOps = findViewById(R.id.tabsOps);
        // Operator tabs carry the operator code as tag, with 0 for all operators; selecting one
        // replaces the visible list with a subset of the cached lines, never with a server
        // request.
        tabsOps.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                //pesquisar linhas desse operador
                TabLayout.Tab tabSelected = tabsOps.getTabAt(tabsOps.getSelectedTabPosition());
                // A tab without a tag leaves the list unchanged.
                Object tabTag = tabSelected.getTag();
                if (tabTag != null) {
                    List<Line> lstlinesOp = new ArrayList<>();

                    // The tag is compared as text, so the Integer 0 set by getOperadores matches
                    // "0".
                    if (tabTag.toString().equals("0")) {
                        //todos os operadores
                        if (tabs.getSelectedTabPosition() > 1) {
                            if (filtered_lines_col != null && filtered_lines_col.size() > 0) {
                                linesAdapter.clear();
                                linesAdapter.notifyDataSetChanged();
                                getLinesResultList(filtered_lines_col);
                            }
                        } else if (tabs.getSelectedTabPosition() == 1) {
                            if (lines_col != null && lines_col.size() > 0) {
                                linesAdapter.clear();
                                linesAdapter.notifyDataSetChanged();
                                getLinesResultList(lines_col);
                            }
                        }
                    } else {
                        // lines_col is tried first, so whenever the full list is loaded the
                        // operator subset comes from it, even on a mode tab; filtered_lines_col is
                        // used only while lines_col is null or empty.
                        if (lines_col != null && lines_col.size() > 0) {
                            for (Line carreira : lines_col) {
                                if (String.valueOf(carreira.CodOp).equals(tabTag.toString())) {
                                    lstlinesOp.add(carreira);
                                }
                            }
                            // The list is replaced only by a real subset: if the operator has no
                            // lines, or owns every line, the current list stays. For example, 40
                            // cached lines with 12 of operator 3 show those 12, while 0 or 40
                            // matches change nothing.
                            if (lstlinesOp.size() > 0 && lstlinesOp.size() < lines_col.size()) {
                                linesAdapter.clear();
                                linesAdapter.notifyDataSetChanged();
                                getLinesResultList(lstlinesOp);
                            }
                        } else if (filtered_lines_col != null && filtered_lines_col.size() > 0) {
                            for (Line carreira : filtered_lines_col) {
                                if (String.valueOf(carreira.CodOp).equals(tabTag.toString())) {
                                    lstlinesOp.add(carreira);
                                }
                            }

                            if (lstlinesOp.size() > 0 && lstlinesOp.size() < filtered_lines_col.size()) {
                                linesAdapter.clear();
                                linesAdapter.notifyDataSetChanged();
                                getLinesResultList(lstlinesOp);
                            }

                        }
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        tabs = findViewById(R.id.tabs);
        // Each mode tab sets codOp and tipo first, because getOpsCarreiras, pesqLines and
        // getOperadores read them.
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                switch (tab.getPosition()) {
                    case 0://Favoritos
                        getLinesFav();
                        tabsOps.setVisibility(View.GONE);
                        break;
                    case 1://Todos
                        if (lines_col != null && lines_col.size() > 0) {
                            codOp = 0;
                            tipo = 0;
                            getLinesResultList(lines_col);
                        } else
                            getOpsCarreiras();
                        tabsOps.setVisibility(View.VISIBLE);
                        break;
                    case 2://Urbanos
                        codOp = -1;
                        tipo = 0;
                        if (lines_col != null && lines_col.size() > 0) {
                            filtered_lines_col = new ArrayList<>();
                            for (Line carreira : lines_col) {
                                // Urbanos keeps mode-1 lines not flagged electric; of 10 mode-1
                                // lines where 3 are electric, 7 are kept.
                                if (carreira.getModoInt() == 1 && !carreira.isElectrico()) {
                                    filtered_lines_col.add(carreira);
                                }
                            }
                            // Only a non-empty, strictly smaller subset is shown from the cache;
                            // otherwise the list is emptied and the server is asked for this
                            // mode's lines.
                            if (filtered_lines_col.size() > 0 && filtered_lines_col.size() < lines_col.size()) {
                                linesAdapter.clear();
                                linesAdapter.notifyDataSetChanged();
                                getLinesResultList(filtered_lines_col);
                            } else {
                                if (linesAdapter != null && linesAdapter.getItemCount() > 0) {
                                    linesAdapter.clear();
                                    linesAdapter.notifyDataSetChanged();
                                }
                                getOpsCarreiras();
                            }
                        } else
                            getOpsCarreiras();
                        tabsOps.setVisibility(View.VISIBLE);
                        break;
                    case 3://Eletricos
                        codOp = 1;
                        tipo = 2;
                        if (lines_col != null && lines_col.size() > 0) {
                            filtered_lines_col = new ArrayList<>();
                            for (Line carreira : lines_col) {
                                if (carreira.getModoInt() == 1 && carreira.isElectrico()) {
                                    filtered_lines_col.add(carreira);
                                }
                            }
                            if (filtered_lines_col.size() > 0 && filtered_lines_col.size() < lines_col.size()) {
                                linesAdapter.clear();
                                linesAdapter.notifyDataSetChanged();
                                getLinesResultList(filtered_lines_col);
                            } else {
                                if (linesAdapter != null && linesAdapter.getItemCount() > 0) {
                                    linesAdapter.clear();
                                    linesAdapter.notifyDataSetChanged();
                                }
                                getOpsCarreiras();
                            }
                        } else
                            getOpsCarreiras();
                        tabsOps.setVisibility(View.GONE);
                        break;
                    case 4://barcos
                        codOp = -3;
                        tipo = 0;
                        if (lines_col != null && lines_col.size() > 0) {
                            filtered_lines_col = new ArrayList<>();
                            for (Line carreira : lines_col) {
                                if (carreira.getModoInt() == 3) {
                                    filtered_lines_col.add(carreira);
                                }
                            }
                            // Boats, trains and special lines show any non-empty subset; when no
                            // cached line has the mode, the list is just emptied and no request is
                            // sent.
                            if (filtered_lines_col.size() > 0) {
                                getLinesResultList(filtered_lines_col);
                            } else {
                                if (linesAdapter != null && linesAdapter.getItemCount() > 0) {
                                    linesAdapter.clear();
                                    linesAdapter.notifyDataSetChanged();
                                }
                            }
                        } else
                            getOpsCarreiras();
                        tabsOps.setVisibility(View.VISIBLE);
                        break;
                    case 5://comboios
                        codOp = -2;
                        tipo = 0;
                        if (lines_col != null && lines_col.size() > 0) {
                            filtered_lines_col = new ArrayList<>();
                            for (Line carreira : lines_col) {
                                if (carreira.getModoInt() == 2) {
                                    filtered_lines_col.add(carreira);
                                }
                            }
                            if (filtered_lines_col.size() > 0) {
                                getLinesResultList(filtered_lines_col);
                            } else {
                                if (linesAdapter != null && linesAdapter.getItemCount() > 0) {
                                    linesAdapter.clear();
                                    linesAdapter.notifyDataSetChanged();
                                }
                            }
                        } else
                            getOpsCarreiras();
                        tabsOps.setVisibility(View.VISIBLE);
                        break;
                    case 6://linhas especiais
                        codOp = -4;
                        tipo = 0;
                        if (lines_col != null && lines_col.size() > 0) {
                            filtered_lines_col = new ArrayList<>();
                            for (Line carreira : lines_col) {
                                if (carreira.getModoInt() == 4) {
                                    filtered_lines_col.add(carreira);
                                }
                            }
                            if (filtered_lines_col.size() > 0) {
                                getLinesResultList(filtered_lines_col);
                            } else {
                                if (linesAdapter != null && linesAdapter.getItemCount() > 0) {
                                    linesAdapter.clear();
                                    linesAdapter.notifyDataSetChanged();
                                }
                            }
                        } else
                            getOpsCarreiras();
                        tabsOps.setVisibility(View.GONE);
                        break;
                    case 7: //transportes especiais
                        // Special transport always asks the server, since it has no cache filter.
                        codOp = 99;
                        tipo = 0;
                        getOpsCarreiras();
                        tabsOps.setVisibility(View.GONE);
                        break;
                }
                // Runs after every mode change to rebuild the operator tabs; that rebuild selects
                // the all-operators tab, which fires the tabsOps listener again.
                getOperadores();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // Selects the mode tab matching the extras, which fires the listener above and loads that
        // mode; for example codOp -2 selects tab 5, trains. When no case matches, the current tab
        // stays and its listener is not fired here.
        if (tabs.getSelectedTabPosition() != 1 && codOp == 0) {
            tabs.getTabAt(1).select();
        } else if (tabs.getSelectedTabPosition() != 2 && codOp == -1 && tipo == 1) {
            tabs.getTabAt(2).select();
        } else if (tabs.getSelectedTabPosition() != 3 && codOp == 1 && tipo == 2) {
            tabs.getTabAt(3).select();
        } else if (tabs.getSelectedTabPosition() != 4 && codOp == -3) {
            tabs.getTabAt(4).select();
        } else if (tabs.getSelectedTabPosition() != 5 && codOp == -2) {
            tabs.getTabAt(5).select();
        } else if (tabs.getSelectedTabPosition() != 6 && codOp == -4) {
            tabs.getTabAt(6).select();
        } else if (tabs.getSelectedTabPosition() != 7 && codOp == 99) {
            tabs.getTabAt(7).select();
        }

        //Adapter for lines
        autoSuggestLinesAdapter = new AutoSuggestLinesAdapter(this, R.layout.autosuggest_line_listresults);
        // Suggestions appear from the second typed character.
        etPesquisa.setThreshold(2);
        etPesquisa.setAdapter(autoSuggestLinesAdapter);
        etPesquisa.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Picking a suggestion fills the box with the line name and opens its timetable,
                // forwarding the location only when both coordinates are non-zero.
                Line line = autoSuggestLinesAdapter.getItem(position);

                if (line != null) {
                    etPesquisa.setText(line.Name);

                    //passar p horarios
                    Intent horarios = new Intent()
                            .setClass(myContext, HorariosCarreiraActivity.class);
                    horarios.putExtra("codOp", line.CodOp);
                    horarios.putExtra("codCarr", line.Id);
                    horarios.putExtra("opNome", line.OpName);
                    horarios.putExtra("carrNome", line.getCarrNome());
                    horarios.putExtra("carrN", line.getCarrNum());
                    horarios.putExtra("modo", line.getModoInt());
                    horarios.putExtra("tipo", line.Type);

                    if (lat1 != 0 && lon1 != 0) {
                        horarios.putExtra("lat1", lat1);
                        horarios.putExtra("lon1", lon1);
                        horarios.putExtra("morada1", morada1);
                    }
                    startActivity(horarios);
                }
            }
        });

        // Debounces the search: each edit cancels the previous timer and any name request still
        // queued. A new 600 ms timer then searches with whatever text the box holds when it fires.
        // Typing "7" then "72" within 600 ms sends one request, for "72".
        etPesquisa.addTextChangedListener(new TextWatcher() {
            String textBefore;
            String textAfter;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                textBefore = etPesquisa.getText().toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // onTextChanged runs before afterTextChanged for the same edit, so the old timer
                // is cancelled before the new one replaces it in the field.
                if (timer != null) {
                    timer.cancel();
                    AppSingleton.getInstance(myContext).cancelPendingRequests("HorCarreirasNames");
                }
            }

            @Override
            public void afterTextChanged(final Editable s) {
                if (ibClear.getVisibility() == View.GONE)
                    ibClear.setVisibility(View.VISIBLE);

                // A fresh Timer is needed because a cancelled java.util.Timer cannot schedule
                // again.
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // The search runs on the UI thread, which owns the field and the tab state.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                textAfter = etPesquisa.getText().toString();
                                pesqLines(textAfter);
                            }
                        });
                    }
                }, 600);
            }
        });

        etPesquisa.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done, Next or an Enter key-down is consumed by returning true; the search itself
                // still runs only from the timer.
                if((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_NEXT) || (event!=null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN)) )
                {
                    doSearch=true;
                    return true;
                }

                return false;
            }
        });

        // If a mode tab was selected above, its listener may already have requested lines;
        // getOpsCarreiras cancels that pending request before queuing this one with the same codOp
        // and tipo.
        carreirasFavList = getCarreirasFavList();
        getOpsCarreiras();
        getOperadores();

        //abre ajuda
        SqlData sql = new SqlData(myContext);
        // The tooltips chain through their dismiss listeners: mode tabs, then the favourite button
        // in the list, then the favourites tab. The last is forced, so it shows even when showHelp
        // for its view is false.
        boolean showHelp = sql.getPreference("showHelp");

        sql.close();

        if (showHelp && tabs.getTabCount() > 1) {
            checkHelpStatus(tabs.getTabAt(1).view, Gravity.BOTTOM, getString(R.string.Help_Horario_BtTabsModos), false, false,  //bt tabs modos
                    new SimpleTooltip.OnDismissListener() {
                        @Override
                        public void onDismiss(SimpleTooltip tooltip) {

                            checkHelpStatus(lstLines, Gravity.START, getString(R.string.Help_Horario_BtFav), true, false, //bt fav
                                    new SimpleTooltip.OnDismissListener() {
                                        @Override
                                        public void onDismiss(SimpleTooltip tooltip) {

                                            // Scrolls the tab strip back to its start so the
                                            // favourites tab is on screen as the anchor.
                                            tabs.scrollTo(0, 0);
                                            checkHelpStatus(tabs.getTabAt(0).view, Gravity.BOTTOM, getString(R.string.Help_Horario_BtTabsFav), false, true, null);
                                        }
                                    });
                        }
                    });
        }


    }


    /**
     * Rebuilds the operator tab strip for the selected mode tab. It asks the local database for
     * the operators with lines of that mode, then adds an all-operators tab tagged 0 and one tab
     * per operator tagged with its code.
     */
    private void getOperadores() {
        SqlData sql = new SqlData(myContext);

        // Only used for tab positions with no branch below; codOp -3 gives modo 3, and codOp 1
        // gives 0.
        int modo = codOp < 0 ? codOp * -1 : 0;
        ArrayList<Operator> listaOperadores = null;
        if (tabs != null) {
            if (tabs.getSelectedTabPosition() == 2)
                listaOperadores = sql.getOperadores(1, 1); //apenas os que tem linhas de tipo: 1 = Urbanos (sem eletricos)
            else if (tabs.getSelectedTabPosition() == 3)
                listaOperadores = sql.getOperadores(1, 2); //apenas os que tem linhas de tipo: 2 = Eletricos
            else if (tabs.getSelectedTabPosition() < 2)
                listaOperadores = sql.getOperadores(0, 1);
            else if (tabs.getSelectedTabPosition() == 7)
                listaOperadores = sql.getOperadores(5, 0); //apenas os de transportes especiais
            else if (tabs.getSelectedTabPosition() == 4)
                listaOperadores = sql.getOperadores(3, 0); //apenas os que tem linhas de tipo: 3 = Barcos
            else if (tabs.getSelectedTabPosition() == 5)
                listaOperadores = sql.getOperadores(2, 0); //apenas os que tem linhas de tipo: 2 = Comboios
            else if (tabs.getSelectedTabPosition() == 6)
                listaOperadores = sql.getOperadores(4, 0); //apenas os que tem linhas de tipo: 4 = Linhas especiais
            else
                listaOperadores = sql.getOperadores(modo, 1);
        }

        if (tabsOps.getTabCount() > 0)
            tabsOps.removeAllTabs();

        // Adding this tab as selected fires the tabsOps listener with tag 0, which re-shows the
        // mode's cached list.
        TabLayout.Tab tab = tabsOps.newTab();
        tab.setText(getText(R.string.todos));
        tab.setTag(0); //todos codop = 0
        tabsOps.addTab(tab, 0, true);
        for (Operator op : listaOperadores) {
            // Special-transport operators (code 99) get tabs only on that mode, and every other
            // operator only outside it.
            if (op.CodOp != 99) {//não mostra operadores de transportes especiais
                if (codOp != 99) {
                    TabLayout.Tab tbop = tabsOps.newTab();
                    tbop.setText(op.ShortName);
                    tbop.setTag(op.CodOp);
                    tabsOps.addTab(tbop, false);
                }
            } else //mostra apenas os operadores de transportes especiais
            {
                if (codOp == 99) {
                    TabLayout.Tab tbop = tabsOps.newTab();
                    tbop.setText(op.ShortName);
                    tbop.setTag(op.CodOp);
                    tabsOps.addTab(tbop, false);
                }
            }
        }
        // Leaves the strip on all operators and scrolled to its start.
        tabsOps.getTabAt(0).select();
        tabsOps.scrollTo(0, 0);
        sql.close();
    }


    @Override
    protected void onDestroy() {
        // Stops a scheduled search so it cannot run after the activity is destroyed.
        if (timer != null)
            timer.cancel();
        super.onDestroy();
    }

    @Override
    public void onStop() {
        // Drops the list and name requests still queued, so their results do not arrive after the
        // screen is left.
        super.onStop();

        // cancel all the volley requests
        if (AppSingleton.getInstance(this).getRequestQueue() != null) {
            AppSingleton.getInstance(this).cancelPendingRequests("HorCarreirasOp");
            AppSingleton.getInstance(this).cancelPendingRequests("HorCarreirasNames");
        }
    }

    private void getAllOpsCarreiras() {
        // Requests every operator's lines (operator 0, type 0) under the same tag as
        // getOpsCarreiras, so onStop and the next getOpsCarreiras also cancel it.
        StringRequest request = Services.getAllOperatorLines(myContext, "0", "0");
        // add it to the RequestQueue
        AppSingleton.getInstance(this).addToRequestQueue(request,
                "HorCarreirasOp");
    }

    private void getOpsCarreiras() {
        // Shows the progress bar while lines for the current codOp and tipo are requested;
        // getLinesResultList and alert hide it again.
        if (progressBar != null)
            progressBar.setVisibility(View.VISIBLE);
        inCalc = true;
        StringRequest request = Services.getOperatorLines(myContext, String.valueOf(codOp), String.valueOf(tipo));
        // An earlier tab's request still pending is dropped, so its lines do not replace this one's.
        AppSingleton.getInstance(this).cancelPendingRequests("HorCarreirasOp");
        // add it to the RequestQueue
        AppSingleton.getInstance(this).addToRequestQueue(request,
                "HorCarreirasOp");
    }

    /**
     * Sends the search text with the current mode and, when known, the location; results go to the
     * auto-suggest list. On the electric tab (codOp 1, tipo 2) categoria stays 0, so operator 1
     * and type 2 are sent.
     */
    private void pesqLines(String txt) {
        int categoria = 0;
        doSearch = false;
        String lat = "";
        String lon = "";

        // a negative codOp selects a category instead of an operator
        if (codOp < 0) {
            // For example, codOp -3 (barcos) is sent as categoria 3 and operator 0.
            categoria = codOp * -1;
        }

        // Coordinates are sent only for a positive latitude; otherwise both are empty strings.
        if (lat1 > 0) {
            lat = String.valueOf(lat1);
            lon = String.valueOf(lon1);
        }

        StringRequest request = Services.getOperatorLinesByName(myContext,
                txt,
                String.valueOf(categoria),
                String.valueOf(categoria > 0 ? 0 : codOp),
                String.valueOf(tipo),
                lat,
                lon);
        // add it to the RequestQueue
        AppSingleton.getInstance(this).addToRequestQueue(request,
                "HorCarreirasNames");
    }


    /**
     * Fills the auto-suggest list with search results, or empties it and shows a short no-results
     * message when the result is empty. Any exception is logged and swallowed.
     */
    public void getLinesByNameResultList(List<Line> linesbyName) {
        try {
            doSearch = true;
            if (linesbyName.size() > 0) {

                autoSuggestLinesAdapter.setData(linesbyName);
                autoSuggestLinesAdapter.notifyDataSetChanged();
            } else {
                //limpar autosuggestTextBox
                autoSuggestLinesAdapter.clearData();
                autoSuggestLinesAdapter.notifyDataSetChanged();
                showSnackbar(R.string.noResults, null);
            }
        } catch (Exception ex) {
            Log.d("Error: ", ex.getMessage());
        }
    }


    /**
     * Shows a list of lines and stores it in the cache that matches the current tabs, then builds
     * a new adapter whose taps open the line's timetable.
     */
    public void getLinesResultList(List<Line> lines) {
        if (progressBar != null)
            progressBar.setVisibility(View.GONE);

        inCalc = false;

        if (tabs != null) {
            // Only lists for all operators are cached, so a subset shown after picking an operator
            // tab never replaces lines_col or filtered_lines_col. An operator strip index of -1,
            // nothing selected, also counts as all operators.
            if (tabs.getSelectedTabPosition() == 1 && tabsOps.getSelectedTabPosition() < 1) {
                //apenas as de todos os operadores
                lines_col = lines;
            } else if (tabs.getSelectedTabPosition() > 1 && tabsOps.getSelectedTabPosition() < 1) {
                filtered_lines_col = lines;
            }
        }

        List<Line> lstLines0 = new ArrayList<>();

        // On Urbanos the list keeps mode-1 lines that are not electric and every line of a higher
        // mode; a mode-1 electric line is dropped and a mode-3 line kept.
        if (codOp == -1 && tipo == 0) {
            //Urbanos
            for (Line l : lines) {
                if ((l.getModoInt() == 1 && !l.isElectrico()) || l.getModoInt() > 1)
                    lstLines0.add(l);
            }
        } else {
            // Copied so the adapter's list is a separate list from the cached one passed in.
            lstLines0 = new ArrayList<Line>(lines);
        }


        // An empty result builds no adapter, so the RecyclerView keeps whatever adapter it had.
        if (lines.size() > 0) {
            linesAdapter = new LinesAdapter(this, lstLines0,
                    new LinesAdapter.ItemListener() {
                        @Override
                        public void onItemClick(Line item) {
                            if (item != null) {
                                Intent horarios = new Intent()
                                        .setClass(myContext, HorariosCarreiraActivity.class);
                                horarios.putExtra("codOp", item.CodOp);
                                horarios.putExtra("codCarr", item.Id);
                                horarios.putExtra("opNome", item.OpName);
                                horarios.putExtra("carrNome", item.getCarrNome());
                                horarios.putExtra("carrN", item.getCarrNum());
                                // An operator named "Ana" is sent with mode 5; every other
                                // operator sends its line's own mode.
                                if (item.OpName.equals("Ana"))
                                    horarios.putExtra("modo", 5); //força barcos
                                else
                                    horarios.putExtra("modo", item.getModoInt());
                                horarios.putExtra("tipo", item.Type);

                                startActivity(horarios);
                            }
                        }
                    });

            lstLines.setAdapter(linesAdapter);
        }

        if (this.lines_col == null) {
            //todas as carreiras - chama todas para poderem ser filtradas na tab todos entretanto
            getAllOpsCarreiras();
        }
    }

    /**
     * Stores the full line list so tab changes can filter it without a request.
     */
    public void getAllLinesResultList(List<Line> lines) {
        lines_col = lines;
    }

    /**
     * Shows the favourite lines with the same Urbanos filter as getLinesResultList; with no
     * favourites the current adapter stays.
     */
    private void getLinesFav() {
        List<Line> lstLines0 = new ArrayList<>();
        if (codOp == -1 && tipo == 0) {
            //Urbanos
            for (Line l : carreirasFavList) {
                if ((l.getModoInt() == 1 && !l.isElectrico()) || l.getModoInt() > 1)
                    lstLines0.add(l);
            }
        } else {
            lstLines0 = new ArrayList<Line>(carreirasFavList);
        }

        if (carreirasFavList.size() > 0) {
            linesAdapter = new LinesAdapter(this, lstLines0,
                    new LinesAdapter.ItemListener() {
                        @Override
                        public void onItemClick(Line item) {
                            if (item != null) {
                                Intent horarios = new Intent()
                                        .setClass(myContext, HorariosCarreiraActivity.class);
                                horarios.putExtra("codOp", item.CodOp);
                                horarios.putExtra("codCarr", item.Id);
                                horarios.putExtra("opNome", item.OpName);
                                horarios.putExtra("carrNome", item.getCarrNome());
                                horarios.putExtra("carrN", item.getCarrNum());
                                if (item.OpName.equals("Ana"))
                                    horarios.putExtra("modo", 5); //força barcos
                                else
                                    horarios.putExtra("modo", item.getModoInt());
                                horarios.putExtra("tipo", item.Type);

                                startActivity(horarios);

                            }
                        }
                    });

            lstLines.setAdapter(linesAdapter);
        }

    }


    /**
     * Handles the navigation buttons by view id, forwarding the location only when both
     * coordinates are non-zero. MainActivity gets the keys lat, lon and morada that onCreate here
     * reads; the other screens get lat1, lon1 and morada1.
     */
    public void NavGo(View v) {
        switch (v.getId()) {
            case R.id.btNavInfo:
                Intent tarifariosActivity = new Intent().setClass(myContext, TarifariosActivity.class);
                if (lat1 != 0 && lon1 != 0) {
                    tarifariosActivity.putExtra("lat1", lat1);
                    tarifariosActivity.putExtra("lon1", lon1);
                    tarifariosActivity.putExtra("morada1", morada1);
                }
                startActivity(tarifariosActivity);
                break;
            case R.id.btNavPercursos:
                Intent mainActivity = new Intent().setClass(myContext, MainActivity.class);
                if (lat1 != 0 && lon1 != 0) {
                    mainActivity.putExtra("lat", lat1);
                    mainActivity.putExtra("lon", lon1);
                    mainActivity.putExtra("morada", morada1);
                }
                startActivity(mainActivity);
                break;
            case R.id.btNavParagens:
                Intent stopsActivity = new Intent().setClass(myContext, StopsActivity.class);
                if (lat1 != 0 && lon1 != 0) {
                    stopsActivity.putExtra("lat1", lat1);
                    stopsActivity.putExtra("lon1", lon1);
                    stopsActivity.putExtra("morada1", morada1);
                }
                startActivity(stopsActivity);
                break;
        }
    }

    /**
     * Toggles a line's favourite state in the local database, adding it when it is not a favourite
     * and deleting it by id when it is, then reloads carreirasFavList. No adapter is rebuilt here,
     * so the favourites tab shows the change the next time getLinesFav runs.
     */
    public void changeFav(Line item) {
        boolean fav = item.isFavorita(myContext);

        SqlData sql = new SqlData(myContext);

        if (!fav) {
            boolean result = sql.newCarFavorito(5, item.Name, item.Id, item.CodOp, item.OpName);

            if (result) {
                //se logado
                User user = sql.isUserLogged();
                if (user != null) {
                    String token = user.Token;
                }
            }
        } else {
            sql.delCarFavorito(item.Id);
        }

        sql.close();

        carreirasFavList = getCarreirasFavList();
    }


    /**
     * Reads favourites from the local database; on any exception it logs, closes the helper and
     * returns the empty list.
     */
    private List<Line> getCarreirasFavList() {
        List<Line> carrfavlist = new ArrayList<>();

        try {
            sql = new SqlData(myContext);
            carrfavlist = sql.getCarFavorito(this, 0);

            sql.close();
        } catch (Exception ex) {
            Log.d("Error: ", ex.getMessage());
            sql.close();
        }

        return carrfavlist;
    }


    /**
     * Hides the progress bar and shows the message in an indefinite Snackbar, which stays until
     * dismissed.
     */
    public void alert(String msg) {
        if (progressBar != null)
            progressBar.setVisibility(View.GONE);

        Snackbar sb = Snackbar.make(findViewById(android.R.id.content), msg, Snackbar.LENGTH_INDEFINITE)
                .setAction(getString(android.R.string.ok), null);
        sb.show();
    }
    /**
     * Shows a short Snackbar anchored to the top edge of the navigation view. The cast requires
     * the Snackbar view's layout params to be CoordinatorLayout params.
     */
    private void showSnackbar(int txtID, View.OnClickListener onclick) {
        Snackbar sb = Snackbar.make(findViewById(R.id.navigation), getString(txtID), Snackbar.LENGTH_SHORT)
                .setAction(getString(android.R.string.ok), onclick);
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) sb.getView().getLayoutParams();
        params.setAnchorId(R.id.navigation);
        params.anchorGravity = Gravity.TOP;
        params.gravity = Gravity.TOP;

        sb.getView().setLayoutParams(params);
        sb.show();

    }

    /**
     * Shows a modal tooltip on target when the database says help is due for that view on this
     * screen, or when force is set. It closes only on a touch inside it, and its dismiss listener,
     * which may be null, lets callers chain the next tip.
     */
    private void checkHelpStatus(View target, int gravity, String text, boolean bgTransparent, boolean force, SimpleTooltip.OnDismissListener tooltipDismiss) {

        //----abre ajuda conforme o layout
        SqlData sql = new SqlData(myContext);
        boolean showHelp = sql.showHelp(target, "Horarios");


        if (showHelp || force) {
            SimpleTooltip.Builder b = new SimpleTooltip.Builder(this)
                    .anchorView(target)
                    .text(text)
                    .gravity(gravity)
                    .animated(true)
                    .maxWidth(R.dimen.simpletooltip_max_width)
                    .transparentOverlay(bgTransparent)
                    .dismissOnOutsideTouch(false)
                    .dismissOnInsideTouch(true)
                    .modal(true)
                    .onDismissListener(tooltipDismiss);
            SimpleTooltip tip = b.build();
            tip.show();
        }
        sql.close();
    }
}
