/*
 * Inflates the about layout and installs its toolbar as the action bar, showing the title and an
 * up arrow. It fills in the build's version name. Pressing up acts like Back.
 */
package pt.dravalor.transporlis2;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * About screen: what the app does and its version.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        setTitle(R.string.sobre_titulo);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The action bar exists only after setSupportActionBar.
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView tvVersao = findViewById(R.id.tvVersao);
        // The version name from the build config is formatted into the version string resource.
        tvVersao.setText(getString(R.string.sobre_versao, BuildConfig.VERSION_NAME));
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up finishes this screen the way Back would. It returns true to mark the navigation as
        // handled.
        onBackPressed();
        return true;
    }
}
