package app.map.view;

import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArrayList;

/** Listeners held weakly; references already cleared are dropped when one is added. */
class WeakListenerList<T> extends CopyOnWriteArrayList<WeakReference<T>> {

    @Override
    public boolean add(WeakReference<T> ref) {
        for (WeakReference<T> r : this) {
            if (r.get() == null) {
                remove(r);
            }
        }
        return super.add(ref);
    }
}
