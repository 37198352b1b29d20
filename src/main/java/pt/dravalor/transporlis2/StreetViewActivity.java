/*
 * Shows a Street View panorama at the coordinates sent in the launching Intent. Its toolbar Up
 * button returns to the activity named by the "parentAct" extra. The position is applied only on a
 * fresh start, so a panorama restored after recreation isn't moved back. A missing or unknown
 * "parentAct" sends Up to Route2Activity.
 */
package pt.dravalor.transporlis2;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.SupportStreetViewPanoramaFragment;
import com.google.android.gms.maps.model.LatLng;

public class StreetViewActivity extends AppCompatActivity {

    /**
     * They stay 0 when the Intent has no extras. In that case pos stays null and the panorama
     * position is never set.
     */
    double lat1=0,lon1=0;
    private LatLng pos;
    private String parentAct;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_street_view);


        // Toolbar
        Toolbar myToolbar = findViewById(R.id.toolbar);
        myToolbar.setLogo(R.drawable.logo2);
        setSupportActionBar(myToolbar);
        // Safe to dereference right after setSupportActionBar, which installs the toolbar as the
        // action bar.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            parentAct = extras.getString("parentAct");
            // Bundle.getDouble gives 0.0 for an absent key, so a missing "lat1" or "lon1" yields a
            // position at 0 on that axis.
            lat1 = extras.getDouble("lat1");
            lon1 = extras.getDouble("lon1");
            pos = new LatLng(lat1, lon1);

        }



        // The cast requires that the layout declares this id as a
        // SupportStreetViewPanoramaFragment.
        SupportStreetViewPanoramaFragment streetViewPanoramaFragment =
                (SupportStreetViewPanoramaFragment)
                        getSupportFragmentManager().findFragmentById(R.id.streetviewpanorama);
        // The panorama arrives asynchronously, after onCreate has returned. The callback reads pos
        // and savedInstanceState from this call.
        streetViewPanoramaFragment.getStreetViewPanoramaAsync(
                new OnStreetViewPanoramaReadyCallback() {
                    @Override
                    public void onStreetViewPanoramaReady(StreetViewPanorama panorama) {
                        // Only set the panorama position on startup (when no panoramas have been
                        // loaded which is when the savedInstanceState is null).
                        if (savedInstanceState == null) {
                            if (pos != null){
                                panorama.setPosition(pos);
                            }
                        }
                    }
                });
    }



    /**
     * Both parent lookups go through one method, so toolbar Up and the system's parent resolution
     * reach the same activity.
     */
    @Override
    public Intent getSupportParentActivityIntent() {
         return getParentActivityIntentImpl();
    }

    @Override
    public Intent getParentActivityIntent() {
        return getParentActivityIntentImpl();
    }

    private Intent getParentActivityIntentImpl() {
        Intent i = null;

        // Each known "parentAct" value maps to one activity. CLEAR_TOP with SINGLE_TOP returns to
        // an existing instance of it, finishing the activities above it instead of stacking a new
        // copy.
        if (parentAct != null && this.parentAct.equals("HorariosCarreiraAct")) {
            i = new Intent(this, HorariosCarreiraActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        else if(parentAct != null && this.parentAct.equals("PercursoCarreiraAct")) {
            i = new Intent(this, PercursoCarreiraActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        else if(parentAct != null && this.parentAct.equals("EventosDetailAct")) {
            i = new Intent(this, EventosDetailActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        else if(parentAct != null && this.parentAct.equals("HorariosParagemAct")) {
            i = new Intent(this, HorariosParagemActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        else  if(parentAct != null && this.parentAct.equals("MainAct")) {
            i = new Intent(this, MainActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        else if(parentAct != null && this.parentAct.equals("AlertsDetailAct")) {
            i = new Intent(this, AlertsDetailActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        else if(parentAct != null && this.parentAct.equals("StopsAct")) {
            i = new Intent(this, StopsActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        else {
            i = new Intent(this, Route2Activity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        return i;
    }
}
