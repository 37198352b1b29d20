package app.map.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.widget.ImageView;

import com.here.android.mpa.common.GeoPosition;
import com.here.android.mpa.common.PositioningManager;
import com.here.android.mpa.mapping.Map;

/**
 * The position button in the widget's corner: a round mark that centres the map on the last known position.
 * Its image view is sized at creation, because the widget reads that size before it lays the view out.
 */
class CompassView {
    final ImageView imageView;
    private InteractiveMapView mapView;

    CompassView(Context context) {
        imageView = new ImageView(context);
        GradientDrawable mark = new GradientDrawable();
        mark.setShape(GradientDrawable.OVAL);
        mark.setColor(0xff1565c0);
        mark.setStroke(3, Color.WHITE);
        imageView.setImageDrawable(mark);
        imageView.setContentDescription("Posição atual");
        int size = (int) (32 * context.getResources().getDisplayMetrics().density);
        imageView.layout(0, 0, size, size);
        imageView.setOnClickListener(v -> {
            GeoPosition position = PositioningManager.getInstance().getLastKnownPosition();
            if (position != null && mapView != null && mapView.getMap() != null) {
                mapView.getMap().setCenter(position.getCoordinate(), Map.Animation.LINEAR);
            }
        });
    }

    void setMapView(InteractiveMapView view) {
        mapView = view;
    }

    /** How far the button sits from the widget's bottom right corner. */
    Point getOffset() {
        return new Point(-16, -16);
    }
}
