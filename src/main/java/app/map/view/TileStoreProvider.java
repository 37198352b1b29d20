/*
 * Gives the process one shared entry point for queuing tile requests. getInstance uses
 * double-checked locking on a volatile field, so the first caller's context is kept and later
 * contexts are ignored. The static TileStore is created from that context on the first addRequest.
 */
package app.map.view;

import android.content.Context;

public class TileStoreProvider{

    private static TileStore tileStore;

    private Context context = null;
    private static volatile TileStoreProvider instance = null;

    private TileStoreProvider(Context context){
        this.context = context;
    }

    public static TileStoreProvider getInstance(Context context){
        if (instance == null){
            synchronized (TileStoreProvider.class){
                if (instance == null){
                    instance = new TileStoreProvider(context);
                }
            }
        }
        return instance;
    }

    public void addRequest(TileObserver request){
        // Only the lazy creation is locked, on the TileStore class; the addRequest call itself
        // runs outside the lock.
        synchronized (TileStore.class){
            if (tileStore == null){
                tileStore = TileStoreFactory.create(context);
            }
        }

        tileStore.addRequest(request);
    }

}
