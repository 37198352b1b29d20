/*
 * Checks small shared helpers under Robolectric: turning a locale into a three-letter tile
 * language code and validating such codes, telling whether code runs on the main thread and
 * posting work to it, a weak listener list, an argument check, and the names two thread factories
 * give their threads. The only state shared with the platform is the main looper, which the
 * threading test drains explicitly.
 */
package app.map.view;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FoundationsTest {

    @Test
    public void localeBecomesTileLanguageCode() {
        // UK and Germany give "eng" and "ger", the ISO 639-2 bibliographic forms, and "zho" is
        // folded to "chi" as well; unknown or empty input yields null rather than a fallback.
        assertEquals("eng", LanguageCodes.normalize(LocaleUtils.toCode(Locale.UK)));
        assertEquals("ger", LanguageCodes.normalize(LocaleUtils.toCode(Locale.GERMANY)));
        assertEquals("por", LanguageCodes.normalize(LocaleUtils.toCode(new Locale("pt", "PT"))));
        assertEquals("chi", LanguageCodes.normalize("zho"));
        assertNull(LanguageCodes.normalize("xx"));
        assertNull(LanguageCodes.normalize(""));
        // A three-letter code passes while a two-letter one and null fail; normalize trims
        // surrounding spaces and passes null through.
        assertTrue(LanguageValidator.isValid("fre"));
        assertFalse(LanguageValidator.isValid(null));
        assertFalse(LanguageValidator.isValid("fr"));
        assertEquals("abc", LanguageValidator.normalize(" abc "));
        assertNull(LanguageValidator.normalize(null));
    }

    @Test
    public void uiThreadPostsToMainLooperAndCancels() throws Exception {
        List<String> ran = new ArrayList<>();
        // The test body runs on the main thread, so the check is false here and true inside a
        // fresh single-thread executor.
        assertFalse(ThreadUtils.isOffUiThread());
        assertTrue(Executors.newSingleThreadExecutor().submit(ThreadUtils::isOffUiThread).get());
        Runnable cancelled = () -> ran.add("cancelled");
        // Nothing runs until the main looper is idled: the posted runnable is removed by cancel
        // first, and the dispatched one, though queued from the main thread, is deferred rather
        // than run inline and later finds the main looper as its own.
        UiThread.post(cancelled);
        Dispatcher.dispatch(() -> ran.add("dispatched " + (Looper.myLooper() == Looper.getMainLooper())));
        UiThread.cancel(cancelled);
        assertTrue(ran.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("dispatched true"), ran);
    }

    @Test
    public void weakListenersDropClearedReferences() {
        WeakListenerList<Object> list = new WeakListenerList<>();
        Object kept = new Object();
        list.add(new WeakReference<>(kept));
        WeakReference<Object> cleared = new WeakReference<>(new Object());
        cleared.clear();
        list.add(cleared);
        list.add(new WeakReference<>(kept));
        // Size two after three adds means the reference cleared before adding is not counted,
        // while both references to the same live object are.
        assertEquals(2, list.size());
        assertFalse(list.contains(cleared));
    }

    @Test
    public void checksAndThreadNames() {
        // A true condition returns quietly; a false one throws IllegalArgumentException carrying
        // the given message unchanged.
        Checks.checkArgument(true, "unused");
        try {
            Checks.checkArgument(false, "Z index should be >= 0.");
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Z index should be >= 0.", e.getMessage());
        }
        // The object-store factory numbers its threads from 1 and counts up with each call; a new
        // network factory built with null also names its first thread with 1.
        ObjectStoreThreadFactory f = new ObjectStoreThreadFactory(new ObjectStore(RuntimeEnvironment.getApplication()));
        assertEquals("object-store-1", f.newThread(() -> { }).getName());
        assertEquals("object-store-2", f.newThread(() -> { }).getName());
        assertEquals("network-pool-1", new NetworkThreadFactory(null).newThread(() -> { }).getName());
    }
}
