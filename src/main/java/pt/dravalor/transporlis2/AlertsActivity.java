/*
 * Lists the items of one kind: alerts, news or events, picked by the "tipoId" extra. On creation
 * it sets up the toolbar and list, then queues the request from Services.getAlerts on the
 * AppSingleton queue under the tag "Alerts". The public getAlertsResultList and alert methods take
 * the outcome. Both hide the progress bar; the first fills the RecyclerView with an InfoAdapter,
 * and the second shows a toast. Tapping an item opens a detail screen chosen by its TipoId. The
 * screen gets the item id, its type and the caller's location when one was given.
 */
package pt.dravalor.transporlis2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.StringRequest;

import java.util.List;

public class AlertsActivity extends AppCompatActivity {

    /**
     * Holds the activity itself, so the anonymous item listener can use it as a Context.
     */
    private final Context myContext = this;
    /**
     * These stay 0 when no extras arrive, and 0 is later read as "no location".
     */
    private double lat1, lon1;
    private String morada1;
    private String tipo;
    ProgressBar progressBar;
    private RecyclerView lvAlerts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alerts);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            lat1 = extras.getDouble("lat");
            lon1 = extras.getDouble("lon");
            morada1 = extras.getString("morada");
            tipo = extras.getString("tipoId");
        }

        // A missing type falls back to "3", events. A string other than "1" to "3" matches no
        // case, so the default title stays, but the string is still sent to Services.
        if (tipo == null)
            tipo = "3";
        switch (tipo) {
            case "1":
                setTitle(getText(R.string.Alertas));
                break;
            case "2":
                setTitle(getText(R.string.Noticias));
                break;
            case "3":
                setTitle(getText(R.string.Eventos));
                break;
        }
        progressBar = findViewById(R.id.pbar);

        lvAlerts = findViewById(R.id.lv_alerts);
        lvAlerts.setLayoutManager(new LinearLayoutManager(this));
        lvAlerts.addItemDecoration(new DividerItemDecoration(myContext, DividerItemDecoration.VERTICAL));

        // The request is queued only after the progress bar and list exist, because both result
        // callbacks use them.
        getAlerts();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels by the same "Alerts" tag used in getAlerts, so a pending response is dropped
        // instead of reaching a destroyed activity.
        if (AppSingleton.getInstance(this).getRequestQueue() != null) {
            AppSingleton.getInstance(this).cancelPendingRequests("Alerts");
        }
    }

    private void getAlerts() {
        try {
            if (progressBar != null)
                progressBar.setVisibility(View.VISIBLE);
            StringRequest stringRequest = Services.getAlerts(myContext, tipo);
            AppSingleton.getInstance(this).addToRequestQueue(stringRequest, "Alerts");
        } catch (Exception e) {
            // A failure while building or queueing the request is only logged.
            Log.d("Error: ", e.getMessage());
        }
    }

    public void getAlertsResultList(List<Alert> rs) {
        if (progressBar != null)
            progressBar.setVisibility(View.GONE);

        // An empty result shows the noResults toast and leaves any adapter already on the list in
        // place.
        if (rs.size() > 0) {
            InfoAdapter adapter = new InfoAdapter(this, rs, new InfoAdapter.ItemListener() {
                @Override
                public void onItemClick(Alert item) {
                    try {
                        Intent i = new Intent();

                        // Any TipoId other than 1, 2 or 3 leaves the Intent without a target
                        // class. Exceptions from startActivity are ignored by the empty catch
                        // below.
                        switch (item.TipoId) {
                            case 3:
                                i.setClass(myContext, EventosDetailActivity.class);
                                break;
                            case 2:
                                i.setClass(myContext, NewsDetailActivity.class);
                                break;
                            case 1:
                                i.setClass(myContext, AlertsDetailActivity.class);
                                break;
                        }

                        i.putExtra("id", item.Id);
                        // The location is forwarded only when both coordinates are non-zero. A
                        // point exactly on the equator or the prime meridian is therefore treated
                        // as absent.
                        if (lat1 != 0 && lon1 != 0) {
                            i.putExtra("lat", lat1);
                            i.putExtra("lon", lon1);
                            i.putExtra("morada", morada1);
                        }
                        i.putExtra("tipo", item.Tipo);
                        startActivity(i);
                    } catch (Exception e) {
                    }
                }
            });

            lvAlerts.setAdapter(adapter);

        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.noResults), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The error path: it hides the progress bar just as a result would, then shows the given text.
     */
    public void alert(String text) {
        if (progressBar != null)
            progressBar.setVisibility(View.GONE);
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
    }
}
