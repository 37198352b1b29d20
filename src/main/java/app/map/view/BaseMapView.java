package app.map.view;

import android.content.Context;
import android.widget.RelativeLayout;

/** The layout a map widget is built on. It draws itself, so the widget's onDraw runs on every frame. */
public abstract class BaseMapView extends RelativeLayout {
    Context context;
    MapSettings settings;
    LocationDefaults locationDefaults;

    BaseMapView(Context context) {
        super(context);
        this.context = context;
        AppContext.init(context);
        setWillNotDraw(false);
    }
}
