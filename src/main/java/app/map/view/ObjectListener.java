package app.map.view;

import com.here.android.mpa.mapping.MapObject;

/** Told of the objects and layers a map widget takes on. */
public interface ObjectListener {
    void onObjectAdded(InteractiveMapView view, MapObject object);

    void onLayerAdded(InteractiveMapView view, MapScheme layer);

    void onObjectInserted(InteractiveMapView view, MapObject object);
}
