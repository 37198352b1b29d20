// Stand-in for the map SDK's PlaceLink (com.here.android.mpa.search): a discovery result that is a place.
package com.here.android.mpa.search;

import app.map.view.SearchItem;

public final class PlaceLink extends DiscoveryResult {
    public PlaceLink(SearchItem impl) {
        super(impl);
    }
}
