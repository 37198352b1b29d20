/*
 * Tests ObjectStore's files in the app's "Archive" directory. saveLater writes after a delay and
 * keeps only the last value of a burst. save writes at once and cancels a pending saveLater for
 * the same name. load gives null for a file that is missing, unreadable or unserializable.
 */
package app.map.view;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ObjectStoreTest {
    private final ObjectStore store = new ObjectStore(RuntimeEnvironment.getApplication());

    @Test
    public void saveLaterKeepsTheLastOfABurst() throws Exception {
        for (int i = 1; i <= 5; i++) {
            // Each call brings a fresh list, and only the last value, "v5", is written.
            store.saveLater(new ArrayList<>(Arrays.asList("v" + i)), "burst.archive");
        }
        long start = System.currentTimeMillis();
        // Nothing has been written yet right after the burst.
        assertNull(store.load("burst.archive"));
        Waits.until(() -> store.load("burst.archive") != null);
        // At least 900 ms pass before the file appears.
        assertTrue(System.currentTimeMillis() - start >= 900);
        assertEquals(Arrays.asList("v5"), store.load("burst.archive"));
    }

    @Test
    public void saveWritesAtOnceAndSupersedesAPendingSave() throws Exception {
        store.saveLater("later", "a.archive");
        store.save("now", "a.archive");
        assertEquals("now", store.load("a.archive"));
        // The wait is longer than the save delay, so a "later" write still pending would have
        // replaced "now" by then.
        Thread.sleep(1300);
        assertEquals("now", store.load("a.archive"));
        // A save of another file leaves the pending one in place.
        store.saveLater("later", "b.archive");
        store.save("now", "c.archive");
        Waits.until(() -> "later".equals(store.load("b.archive")));

        // A missing, unreadable or unserializable object loads as null.
        assertNull(store.load("none.archive"));
        File dir = RuntimeEnvironment.getApplication().getDir("Archive", 0);
        // Three bytes that do not form a serialized object.
        java.nio.file.Files.write(new File(dir, "bad.archive").toPath(), new byte[] {1, 2, 3});
        assertNull(store.load("bad.archive"));
        // A plain Object is not Serializable, so what save leaves behind loads as null.
        store.save(new Object(), "obj.archive");
        assertNull(store.load("obj.archive"));
    }
}
