// Stand-in for the map SDK's DiscoveryResult (com.here.android.mpa.search): one item of a discovery page, over
// app.map.view.SearchItem.
package com.here.android.mpa.search;

import app.map.view.SearchItem;

public class DiscoveryResult {
    private final SearchItem impl;

    public DiscoveryResult(SearchItem impl) {
        this.impl = impl;
    }
}
