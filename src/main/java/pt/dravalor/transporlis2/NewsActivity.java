/*
 * Shows the news list. onCreate sets up the toolbar and list, shows the progress bar and queues a
 * request from Services.getNews through AppSingleton under the tag "News". getNewsResultList takes
 * the result list and alert takes a message, and both hide the progress bar. Tapping an entry
 * opens NewsDetailActivity with that entry's id in the "id" extra.
 */
package pt.dravalor.transporlis2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.List;

public class NewsActivity extends AppCompatActivity {
    private final Context myContext = this;
    private ListView lvNews;
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);

         progressBar = findViewById(R.id.pbar);

        lvNews = findViewById(R.id.lv_news);
        lvNews.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // A null entry leaves out the extra, so NewsDetailActivity keeps its id at 0.
                News news = (News) parent.getItemAtPosition(position);
                try {
                    Intent newIntent = new Intent().setClass(myContext, NewsDetailActivity.class);
                    if(news!=null)
                        newIntent.putExtra("id", news.id);
                    startActivity(newIntent);
                } catch (Exception ex) {
                }
            }
        });

        getNews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // "News" must match the tag used in getNews, so that pending list requests are cancelled
        // when the screen is destroyed.
        if (AppSingleton.getInstance(this).getRequestQueue() != null) {
            AppSingleton.getInstance(this).cancelPendingRequests("News");
        }
    }

    private void getNews() {
        try{
            if(progressBar!=null)
                progressBar.setVisibility(View.VISIBLE);
            // If building or queueing throws, only a debug log is written and the progress bar
            // stays visible.
            StringRequest stringRequest = Services.getNews(myContext);
            AppSingleton.getInstance(this).addToRequestQueue(stringRequest, "News");
        } catch (Exception ex){
            Log.d("Error: ", ex.getMessage());
        }
    }

    /**
     * Each call attaches a fresh adapter over an empty list, replacing earlier results, and then
     * copies the items into it. An empty result leaves the list blank and shows the no-results
     * toast.
     */
    public void getNewsResultList(List<News> items) {
        List<News> newsList = new ArrayList<>();
        NewsAdapter listAdapter = new NewsAdapter(this, R.layout.news_listresults, newsList);
        lvNews.setAdapter(listAdapter);

        if (progressBar != null)
            progressBar.setVisibility(View.GONE);

        if (items.size() > 0) {
            newsList.addAll(items);
            listAdapter.notifyDataSetChanged();
        }
        else {
            Toast.makeText(getApplicationContext(), getString(R.string.noResults), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stops the progress indicator and shows msg as a long toast.
     */
    public void alert(String msg){
        if (progressBar != null)
            progressBar.setVisibility(View.GONE);
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
    }
}
