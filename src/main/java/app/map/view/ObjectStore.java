/*
 * Serializes objects into files under an app-private directory and reads them back, offering an
 * immediate save and a delayed save scheduled on a single background thread. Only one delayed save
 * is pending at a time: each saveLater cancels the previous one, and save cancels it when it
 * targets the same file name. writeToFile, saveLater and save share the instance monitor, so a
 * write through writeToFile never overlaps another such write or a rescheduling, while load runs
 * without that lock.
 */
package app.map.view;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ObjectStore {
    private File storageDir;
    private ScheduledExecutorService executor;
    private ScheduledFuture<?> pendingSave;
    private String pendingFile;

    public ObjectStore(Context context) {
        // getDir creates the directory when it is missing; Android prefixes its name with "app_".
        this.storageDir = context.getDir("Archive", Context.MODE_PRIVATE);
        executor = Executors.newScheduledThreadPool(1);

        // newScheduledThreadPool returns a ScheduledThreadPoolExecutor, so the custom thread
        // factory is installed before any task starts a thread.
        if (executor instanceof ScheduledThreadPoolExecutor) {
            ObjectStoreThreadFactory threadFactory = new ObjectStoreThreadFactory(this);
            ((ScheduledThreadPoolExecutor) executor).setThreadFactory(threadFactory);
        }


    }

    /**
     * Returns true only if writeObject completed; any failure is logged and yields false, possibly
     * leaving a partially written file since the output stream truncates it on open.
     */
    final boolean writeToFile(Object object, String file) {
        boolean isSuccess = false;
        synchronized (this) {
            FileOutputStream fileOutputStream = null;
            ObjectOutputStream objectOutputStream = null;
            try {
                fileOutputStream = new FileOutputStream(new File(storageDir, file));
                objectOutputStream = new ObjectOutputStream(fileOutputStream);
                objectOutputStream.writeObject(object);
                isSuccess = true;
            } catch (FileNotFoundException e) {
                Log.e(getClass().getName(), "FileNotFoundException : While serializing the object. | " + e.getMessage());
            } catch (IOException e) {
                Log.e(getClass().getName(), "IOException : While serializing the object. | " + e.getMessage());
            } catch (StackOverflowError e) {
                Log.e(getClass().getName(), "StackOverflowError : While serializing the object. | " + e.getMessage());
            } catch (Exception e) {
                Log.e(getClass().getName(), "Exception : While serializing the object. | " + e.getMessage());
            } finally {
                // The object stream is closed first so its buffered bytes are flushed into the
                // file stream.
                try {
                    if (objectOutputStream != null) {
                        objectOutputStream.close();
                    }

                    if (fileOutputStream != null) {
                        fileOutputStream.close();
                    }

                } catch (IOException e) {
                    Log.e(ObjectStore.class.getName(), "IOException : While closing stream. | " + e.getMessage());
                }
            }
        }
        return isSuccess;
    }

    public synchronized void saveLater(Object object, String fileName) {
        // A new call always replaces the pending save, even for a different file name:
        // saveLater(a, "x") then saveLater(b, "y") within a second leaves only the "y" task
        // scheduled.
        if (pendingSave != null) {
            pendingSave.cancel(true);
            pendingSave = null;
        }
        WriteTask task = new WriteTask(this, object, fileName);
        // Runs after a 1000 ms delay, so a burst of calls collapses into a single scheduled task.
        pendingSave = executor.schedule(task, 1000, TimeUnit.MILLISECONDS);
        pendingFile = fileName;
    }

    public synchronized void save(Object object, String fileName) {
        writeToFile(object, fileName);
        // An immediate save, successful or not, cancels and clears a pending delayed save of the
        // same file, so it supersedes the scheduled one.
        if (pendingSave != null && fileName.equals(pendingFile)) {
            pendingSave.cancel(true);
            pendingSave = null;
        }
    }

    /**
     * Returns null when the file is missing, when reading or deserializing fails, or when null was
     * stored; callers cannot tell these cases apart.
     */
    public Object load(String file) {
        Object obj = null;
        FileInputStream fileInputStream = null;
        ObjectInputStream objectInputStream = null;

        try {
            File temp = new File(storageDir, file);

            if (!temp.exists()) {
                return null;
            }
            fileInputStream = new FileInputStream(temp);
            objectInputStream = new ObjectInputStream(fileInputStream);
            obj = objectInputStream.readObject();
        } catch (ClassNotFoundException e) {
            Log.e(getClass().getName(), "ClassNotFoundException : while deserializing object. | " + e.getMessage());
        } catch (FileNotFoundException e) {
            Log.d(getClass().getName(), "FileNotFoundException : while deserializing object. | " + e.getMessage());
        } catch (IOException e) {
            Log.e(getClass().getName(), "IOException : while deserializing object. | " + e.getMessage());
        } finally {
            try {
                if (objectInputStream != null) {
                    objectInputStream.close();
                }
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
            } catch (IOException e) {
                Log.e(ObjectStore.class.getName(), "IOException : While closing stream. | " + e.getMessage());
            }
        }
        return obj;
    }
}
