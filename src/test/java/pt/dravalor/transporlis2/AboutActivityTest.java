/*
 * Starts the about screen under Robolectric and checks that its version label reads "Versão "
 * followed by the build's version name.
 */
package pt.dravalor.transporlis2;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void showsTheAppVersion() {
        AboutActivity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("Versão " + BuildConfig.VERSION_NAME, ((TextView) a.findViewById(R.id.tvVersao)).getText().toString());
    }
}
