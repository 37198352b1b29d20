// Stand-in for the map SDK's MapGesture (com.here.android.mpa.mapping), which is not served here: the methods that
// app.map.view.MapGestureHandler, its implementation, overrides, and the listener callbacks it and its tasks call.
package com.here.android.mpa.mapping;

import android.graphics.PointF;

import com.here.android.mpa.common.ViewObject;

import java.util.List;

public interface MapGesture {

    void addOnGestureListener(OnGestureListener listener);

    void removeOnGestureListener(OnGestureListener listener);

    void cancelKineticPanning();

    boolean isDoubleTapEnabled();

    boolean isFixedMapCenterOnMapRotateZoom();

    boolean isKineticFlickEnabled();

    boolean isKineticPanningEnabled();

    boolean isLongPressEnabled();

    boolean isPanningEnabled();

    boolean isPinchEnabled();

    boolean isSingleTapEnabled();

    boolean isTwoFingerPanningEnabled();

    boolean isTwoFingerTapEnabled();

    boolean isAutoSnapToNorthEnabled();

    boolean isRotateEnabled();

    boolean isTiltEnabled();

    MapGesture setAllGesturesEnabled(boolean enabled);

    MapGesture setAutoSnapToNorthEnabled(boolean enabled);

    MapGesture setDoubleTapEnabled(boolean enabled);

    MapGesture setFixedMapCenterOnMapRotateZoom(boolean enabled);

    MapGesture setKineticFlickEnabled(boolean enabled);

    MapGesture setLongPressEnabled(boolean enabled);

    MapGesture setPanningEnabled(boolean enabled);

    MapGesture setPinchEnabled(boolean enabled);

    MapGesture setRotateEnabled(boolean enabled);

    MapGesture setSingleTapEnabled(boolean enabled);

    MapGesture setTiltEnabled(boolean enabled);

    MapGesture setTwoFingerPanningEnabled(boolean enabled);

    MapGesture setTwoFingerTapEnabled(boolean enabled);

    /**
     * The library's listener also has rotate, tilt, pinch-lock and multi-finger manipulation
     * callbacks, which this one lacks, so code written against it is never told of those gestures.
     */
    interface OnGestureListener {
        void onPanStart();

        void onPanEnd();

        boolean onMapObjectsSelected(List<ViewObject> objects);

        boolean onTapEvent(PointF point);

        boolean onDoubleTapEvent(PointF point);

        boolean onTwoFingerTapEvent(PointF point);

        boolean onPinchZoomEvent(float scaleFactor, PointF point);

        boolean onLongPressEvent(PointF point);

        void onLongPressRelease();
    }
}
