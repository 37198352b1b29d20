/*
 * Shows one news item whose id arrives in the "id" extra. onCreate reads the id and queues a
 * Services.getNewsDetail request tagged "NewsDetail", which onDestroy cancels if it is still
 * pending. getNewsResultList fills the title, plain body, HTML body and link in the device
 * language, and alert shows a message. Both hide the progress bar.
 */
package pt.dravalor.transporlis2;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.toolbox.StringRequest;

import java.nio.charset.StandardCharsets;

public class NewsDetailActivity extends AppCompatActivity {
    private final Context myContext = this;
    int id;
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_detail);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Without extras, or without an "id" key, id stays 0 and 0 is still requested.
            id = extras.getInt("id");
        }

        progressBar = findViewById(R.id.pbar);

        getNews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (AppSingleton.getInstance(this).getRequestQueue() != null) {
            AppSingleton.getInstance(this).cancelPendingRequests("NewsDetail");
        }
    }

    private void getNews() {
        try{
            if(progressBar!=null)
                progressBar.setVisibility(View.VISIBLE);
            // The id is sent as decimal text, so 42 becomes "42". If this throws, only a debug log
            // is written and the progress bar keeps spinning.
            StringRequest stringRequest = Services.getNewsDetail(myContext,String.valueOf(id));
            AppSingleton.getInstance(this).addToRequestQueue(stringRequest, "NewsDetail");
        } catch (Exception ex){
            Log.d("Error: ", ex.getMessage());
        }
    }

    public void getNewsResultList(NewsDetail item) {
        if(progressBar!=null)
            progressBar.setVisibility(View.GONE);

        if (item != null) {
            WebView wvBody = findViewById(R.id.wvNewsBody);

            // A language containing "PT" in any case picks the Portuguese fields; anything else
            // picks the English ones.
            String iso = getResources().getConfiguration().locale.getLanguage();
            if (iso.toUpperCase().contains("PT")) {
                ((TextView) findViewById(R.id.tvTitulo)).setText(item.titlePT);
                ((TextView) findViewById(R.id.tvBody)).setText(item.bodyPT);

                if(item.bodyPT!=null && item.bodyPT.length()>0){
                    // The body is wrapped in a transparent body element, then UTF-8 and Base64
                    // encoded and loaded as "base64", so non-ASCII characters reach the WebView
                    // intact. The WebView background is made transparent as well.
                    wvBody.loadData(Base64.encodeToString(("<body style=\"display: block; background-color:transparent\">" + item.bodyPT + "</body>").getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING), "text/html; charset=utf-8", "base64");
                    wvBody.setBackgroundColor(Color.TRANSPARENT);
                }
            }
            else
            {
                ((TextView) findViewById(R.id.tvTitulo)).setText(item.titleEN);
                ((TextView) findViewById(R.id.tvBody)).setText(item.bodyEN);

                // The English path falls back to the Portuguese HTML body when the English body is
                // null or empty; the Portuguese path has no fallback.
                if(item.bodyEN!=null && item.bodyEN.length()>0){
                    wvBody.loadData(Base64.encodeToString(("<body style=\"display: block; background-color:transparent\">" + item.bodyEN + "</body>").getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING), "text/html; charset=utf-8", "base64");
                    wvBody.setBackgroundColor(Color.TRANSPARENT);
                } else {
                    if(item.bodyPT!=null && item.bodyPT.length()>0){
                        wvBody.loadData(Base64.encodeToString(("<body style=\"display: block; background-color:transparent\">" + item.bodyPT + "</body>").getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING), "text/html; charset=utf-8", "base64");
                        wvBody.setBackgroundColor(Color.TRANSPARENT);
                    }
                }
            }

            ((TextView) findViewById(R.id.tvLink)).setText(item.link);

            // The link button appears only for a non-null, non-empty link.
            if(item.link!=null && item.link.length()>0){
                View btLink = findViewById(R.id.btLink);
                btLink.setVisibility(View.VISIBLE);
            } else {
                View btLink = findViewById(R.id.btLink);
                btLink.setVisibility(View.GONE);
            }

        }
        else {
            // A null item only hides the progress bar and shows the no-results toast.
            Toast.makeText(getApplicationContext(), getString(R.string.noResults), Toast.LENGTH_LONG).show();
        }
    }

    public void alert(String msg){
        if (progressBar != null)
            progressBar.setVisibility(View.GONE);
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
    }
}
