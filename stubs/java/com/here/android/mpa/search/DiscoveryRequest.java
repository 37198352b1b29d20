// Stand-in for the map SDK's DiscoveryRequest (com.here.android.mpa.search): a request for one page of discovery
// results; app.map.view.DiscoveryRequestFactory makes them.
package com.here.android.mpa.search;

public abstract class DiscoveryRequest {
    public abstract ErrorCode execute(ResultListener<DiscoveryResultPage> listener);
}
