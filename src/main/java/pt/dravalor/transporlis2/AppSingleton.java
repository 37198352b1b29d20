/*
 * The instance is created on first use and replaced if a different application context is passed.
 * The queue is created lazily on first access. Each added request gets a tag, which
 * cancelPendingRequests uses to cancel all requests sharing it.
 */
package pt.dravalor.transporlis2;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the app's single Volley request queue, on the application context. Every member is
 * synchronized, so a timer thread can queue requests too.
 */
public class AppSingleton {
    private static AppSingleton mAppSingletonInstance;
    private final Context mContext;
    private RequestQueue mRequestQueue;

    private AppSingleton(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized AppSingleton getInstance(Context context) {
        // A new instance is made when there is none, or when the caller's application context
        // differs from the stored one. The old queue goes with the old instance.
        if (mAppSingletonInstance == null || mAppSingletonInstance.mContext != context.getApplicationContext()) {
            mAppSingletonInstance = new AppSingleton(context);
        }
        return mAppSingletonInstance;
    }

    public synchronized RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            // Created on first use, on the application context.
            mRequestQueue = Volley.newRequestQueue(mContext);
        }
        return mRequestQueue;
    }

    public synchronized <T> void addToRequestQueue(Request<T> req, String tag) {
        // Tagged before queuing, so cancelPendingRequests(tag) can find it.
        req.setTag(tag);
        getRequestQueue().add(req);
    }

    public synchronized void cancelPendingRequests(Object tag) {
        // With no queue yet there is nothing to cancel, and none is created just to cancel.
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(tag);
        }
    }
}
