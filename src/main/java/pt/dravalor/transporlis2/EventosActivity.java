/*
 * Lists items fetched over the network and opens a detail screen for the tapped one. onCreate
 * reads an optional origin position and address from the intent. getEvents then shows the progress
 * bar and queues a Volley request under the Events tag, which onDestroy cancels.
 * getAlertsResultList fills the RecyclerView with an InfoAdapter whose click handler forwards the
 * item's id and type, plus the stored origin, to a detail screen; alert shows a message instead.
 * Both of those hide the progress bar that getEvents showed.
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
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.StringRequest;

import java.util.List;

public class EventosActivity extends AppCompatActivity {

    ProgressBar progressBar;
    private RecyclerView lvEvents;

    private double lat1;
    private double lon1;
    private String morada1;
    /**
     * Keeps the activity as a Context for the anonymous click listener and for the request
     * factory.
     */
    private final Context myContext = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eventos);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Missing extras leave lat1 and lon1 at 0, which the click handler treats as no
            // origin.
            lat1 = extras.getDouble("lat");
            lon1 = extras.getDouble("lon");
            morada1 = extras.getString("morada");
        }

        progressBar = findViewById(R.id.pbar);

        lvEvents = findViewById(R.id.lv_eventos);
        getEvents();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (AppSingleton.getInstance(this).getRequestQueue() != null) {
            // This cancels only requests queued under the "Events" tag, which must match the tag
            // used in getEvents.
            AppSingleton.getInstance(this).cancelPendingRequests("Events");
        }
    }

    private void getEvents() {
        try {
            // Start Loading Message
            if(progressBar!=null) progressBar.setVisibility(View.VISIBLE);

            // The string argument is passed through to the request factory unchanged. The tag
            // given below must match the one onDestroy cancels.
            StringRequest stringRequest = Services.getAlerts(myContext,"3");

            AppSingleton.getInstance(this).addToRequestQueue(stringRequest, "Events");
        } catch (Exception e) {

            // Any failure while building or queuing the request is only logged, and the progress
            // bar stays visible.
            Log.d("Error: ",e.getMessage());
        }
    }



    public void getEventsResultList(List<Event> items) {

    }

    public void getAlertsResultList(List<Alert> items) {
        if(progressBar!=null) progressBar.setVisibility(View.GONE);
        // An empty list shows the no-results toast instead of installing an adapter, so the list
        // keeps whatever it showed before.
        if (items.size() > 0) {
            final InfoAdapter adapter = new InfoAdapter(this, items, new InfoAdapter.ItemListener() {
                @Override
                public void onItemClick(final Alert dto) {
                    try {
                        Intent intent = new Intent();

                        // The item's TipoId chooses the detail screen. Any other value leaves the
                        // intent without a target class.
                        switch (dto.TipoId) {
                            case 1:
                                intent.setClass(myContext, AlertsDetailActivity.class);
                                break;
                            case 2:
                                intent.setClass(myContext, NewsDetailActivity.class);
                                break;
                            case 3:
                                intent.setClass(myContext, EventosDetailActivity.class);
                                break;
                        }
                        intent.putExtra("id", dto.Id);
                        // The origin is forwarded only when both coordinates are non-zero. A zero
                        // in either one sends only the id and the type.
                        if (lat1 != 0 && lon1 != 0) {
                            intent.putExtra("lat", lat1);
                            intent.putExtra("lon", lon1);
                            intent.putExtra("morada", morada1);
                        }
                        intent.putExtra("tipo", dto.Tipo);
                        startActivity(intent);
                    } catch (Exception e) {
                    }

                }

            });
            lvEvents.setAdapter(adapter);
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.noResults), Toast.LENGTH_LONG).show();


        }

    }

    /**
     * Clears the loading state and shows msg as a long toast.
     */
    public void alert(String msg) {
        if(progressBar!=null) progressBar.setVisibility(View.GONE);
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
    }
}
