// Stand-in for the map SDK's DiscoveryResultPage (com.here.android.mpa.search): the public face of
// app.map.view.SearchResultPage.
package com.here.android.mpa.search;

import app.map.view.SearchResultPage;

public final class DiscoveryResultPage {
    static {
        SearchResultPage.setFactories(p -> p.impl, DiscoveryResultPage::new);
    }

    private final SearchResultPage impl;

    private DiscoveryResultPage(SearchResultPage impl) {
        this.impl = impl;
    }
}
