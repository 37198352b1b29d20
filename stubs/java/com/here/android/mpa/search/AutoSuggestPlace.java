// Stand-in for the map SDK's AutoSuggestPlace (com.here.android.mpa.search), which is not served here:
// a suggested place with its vicinity (HTML), category and position.
package com.here.android.mpa.search;

import com.here.android.mpa.common.GeoBoundingBox;
import com.here.android.mpa.common.GeoCoordinate;

public class AutoSuggestPlace extends AutoSuggest {

    private final String vicinity;
    private final String category;
    private final GeoCoordinate position;

    AutoSuggestPlace(String title, String highlightedTitle, String vicinity, String category, GeoCoordinate position) {
        super(Type.PLACE, title, highlightedTitle);
        this.vicinity = vicinity;
        this.category = category;
        this.position = position;
    }

    public String getVicinity() {
        return vicinity;
    }

    public String getCategory() {
        return category;
    }

    public GeoCoordinate getPosition() {
        return position;
    }

    /** The server gives a point for each place, no area. */
    public GeoBoundingBox getBoundingBox() {
        return null;
    }
}
