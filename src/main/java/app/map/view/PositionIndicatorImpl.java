package app.map.view;

import android.content.Context;

import com.here.android.mpa.mapping.PositionIndicator;

/**
 * The implementation behind a map's position indicator. The public PositionIndicator registers the
 * wrapping of an implementation into itself.
 */
public class PositionIndicatorImpl {

    static {
        ClassInitHelper.init(PositionIndicator.class);
    }

    private static Converter<PositionIndicator, PositionIndicatorImpl> creator;

    final Context context;
    final HereMapView map;

    PositionIndicatorImpl(Context context, HereMapView map) {
        this.context = context;
        this.map = map;
    }

    public static void setCreator(Converter<PositionIndicator, PositionIndicatorImpl> wrap) {
        creator = wrap;
    }

    static PositionIndicator create(PositionIndicatorImpl impl) {
        return creator.convert(impl);
    }
}
