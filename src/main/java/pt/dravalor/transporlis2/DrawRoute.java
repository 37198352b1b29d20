/*
 * Draws a route as one map polyline from a Road's coordinate pairs and centres the camera on it.
 * Both constructors do all the work while the object is built. Each mRoute entry becomes a LatLng,
 * which is added to the polyline options and kept in mPoints; then the polyline is added to the
 * map and the camera is moved. The public constructor takes an explicit color and a fixed width.
 * The package-private one picks a color, and for one code a dotted pattern, from the last
 * character of a route code, and can skip the camera move.
 */
package pt.dravalor.transporlis2;

import android.content.Context;
import android.graphics.Color;

import androidx.core.content.res.ResourcesCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Dot;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DrawRoute {

    private Road mRoad;
    /**
     * Holds the same points as the polyline, in route order. It stays null when the road has no
     * points, because it is only created inside the non-empty branch.
     */
    private ArrayList<LatLng> mPoints;
    private Context mContext;
    private int mColor;

    private static final int INITIAL_STROKE_WIDTH_PX = 10;
    private static final int PATTERN_DASH_LENGTH_PX = 50;
    private static final int PATTERN_GAP_LENGTH_PX = 10;
    private static final Dot DOT = new Dot();
    private static final Dash DASH = new Dash(PATTERN_DASH_LENGTH_PX);
    private static final Gap GAP = new Gap(PATTERN_GAP_LENGTH_PX);

    /**
     * A dot followed by a 10 px gap, repeated along the line. In this class only route codes
     * ending in 0 use it.
     */
    private static final List<PatternItem> PATTERN_DOTTED = Arrays.asList(DOT, GAP);
    private static final List<PatternItem> PATTERN_DASHED = Arrays.asList(DASH, GAP);
    private static final List<PatternItem> PATTERN_MIXED = Arrays.asList(DOT, GAP, DOT, DASH, GAP);
    boolean zoomTo = true;

    public DrawRoute(Road road, GoogleMap map, int color) {
        mRoad = road;
        PolylineOptions polylines = new PolylineOptions();

        mColor = color;

        if (road.mRoute.length > 0) {
            double center_lat_opt = 0;
            double center_lng_opt = 0;

            mPoints = new ArrayList<LatLng>();
            for (int i = 0; i < road.mRoute.length; i++) {
                // Each route entry is stored longitude first, so index 1 becomes the latitude and
                // index 0 the longitude.
                mPoints.add(new LatLng(road.mRoute[i][1], road.mRoute[i][0]));
                polylines.add(new LatLng(road.mRoute[i][1], road.mRoute[i][0]));
            }
            // The camera target is the midpoint of the first and last points, not of all the
            // points. For example, first (38.70, -9.20) and last (38.80, -9.10) give (38.75,
            // -9.15). A single-point route centres on that point.
            center_lat_opt = mPoints.get(0).latitude + (mPoints.get(mPoints.size() - 1).latitude - mPoints.get(0).latitude) / 2.00;
            center_lng_opt = mPoints.get(0).longitude + (mPoints.get(mPoints.size() - 1).longitude - mPoints.get(0).longitude) / 2.00;
            LatLng center = new LatLng(center_lat_opt, center_lng_opt);
            map.addPolyline(polylines.color(color).width(5));
            // Zoom level 7 is fixed and does not depend on how far apart the points are.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(center, 7));
        }
    }

    DrawRoute(Road road, GoogleMap map,String routeChar, Context context, boolean zoom)
    {
        mRoad = road;
        mContext = context;
        PolylineOptions polylines = new PolylineOptions();
        polylines.width(INITIAL_STROKE_WIDTH_PX);
        int color;
        // Only the final character of routeChar picks the style, so codes such as 11 and 21 both
        // get the first color resource. Any other last character falls back to green.
        String lastChar = routeChar.substring(routeChar.length()-1);
        switch (lastChar) {
            case "1":
                color = ResourcesCompat.getColor(mContext.getResources(), R.color.bleudefrance, null);

                break;
            case "2":
                color = ResourcesCompat.getColor(mContext.getResources(), R.color.redviolet, null);

                break;
            case "3":
                color = ResourcesCompat.getColor(mContext.getResources(), R.color.lightseagreen, null);

                break;
            case "4":
                color = ResourcesCompat.getColor(mContext.getResources(), R.color.portlandorange, null);

                break;
            case "0":
                color = ResourcesCompat.getColor(mContext.getResources(), R.color.midnightblue, null);
                // Only code 0 gets a pattern. All the other codes draw solid lines at
                // INITIAL_STROKE_WIDTH_PX.
                polylines.pattern(PATTERN_DOTTED);

                break;
            default:
                color = Color.GREEN;
                break;
        }
        polylines.color(color);

        mColor = color;

        if (road.mRoute.length > 0) {
            double center_lat_opt = 0;
            double center_lng_opt = 0;

            mPoints = new ArrayList<LatLng>();
            for (int i = 0; i < road.mRoute.length; i++) {
                mPoints.add(new LatLng(road.mRoute[i][1], road.mRoute[i][0]));
                polylines.add(new LatLng(road.mRoute[i][1], road.mRoute[i][0]));
            }
            center_lat_opt = mPoints.get(0).latitude + (mPoints.get(mPoints.size() - 1).latitude - mPoints.get(0).latitude) / 2.00;
            center_lng_opt = mPoints.get(0).longitude + (mPoints.get(mPoints.size() - 1).longitude - mPoints.get(0).longitude) / 2.00;
            LatLng center = new LatLng(center_lat_opt, center_lng_opt);
            // With no map the points are still collected into mPoints but nothing is drawn. The
            // zoom flag controls only the camera move; the polyline is added either way.
            if(map != null) {
                map.addPolyline(polylines);
                if (zoom)
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(center, 7));
            }
        }
    }
}
