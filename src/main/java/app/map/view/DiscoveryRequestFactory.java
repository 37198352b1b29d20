/*
 * One shared factory hands out anonymous requests that capture the URL and parameters. execute
 * starts an asynchronous search task and returns NONE at once. The listener hears from deliver
 * later.
 */
package app.map.view;

import com.google.gson.Gson;
import com.here.android.mpa.search.DiscoveryRequest;
import com.here.android.mpa.search.DiscoveryResultPage;
import com.here.android.mpa.search.ErrorCode;
import com.here.android.mpa.search.ResultListener;

import java.util.Map;

/**
 * Builds discovery requests from a page URL and the search's parameters. A request fetches its
 * page, sorts the items and hands it to the listener; one without a URL fails with BAD_REQUEST.
 */
final class DiscoveryRequestFactory {
    private static final DiscoveryRequestFactory INSTANCE = new DiscoveryRequestFactory();

    static DiscoveryRequestFactory getInstance() {
        return INSTANCE;
    }

    DiscoveryRequest createRequest(final String url, final Map<String, String> params) {
        return new DiscoveryRequest() {
            @Override
            public ErrorCode execute(final ResultListener<DiscoveryResultPage> listener) {
                if (url == null) {
                    return ErrorCode.BAD_REQUEST;
                }
                // Overriding deliver turns the raw body into a results page before the listener
                // sees it.
                SearchTask task = new SearchTask(BaseRequest.SearchType.DISCOVER, url) {
                    @Override
                    void deliver(String body, ErrorCode error) {
                        SearchResultPage page = null;
                        if (body != null) {
                            page = new Gson().fromJson(body, SearchResultPage.class);
                            // The request parameters are attached to the page before its items are
                            // sorted.
                            page.setRequestParams(params);
                            page.sortItems();
                        }
                        // The tracker records a failure when no page was parsed, and success with
                        // results only when the page holds discovery results.
                        TrackerProvider.getTracker().trackRequest(BaseRequest.SearchType.DISCOVER, page == null,
                                page != null && !page.toDiscoveryResults().isEmpty());
                        // This is also reached when the body is null, so the listener gets the
                        // task's error with a null page.
                        listener.onCompleted(SearchResultPage.toPage(page), error);
                    }
                };
                // The same parameters go to the task as its query options.
                task.setOptions(params);
                task.start();
                return ErrorCode.NONE;
            }
        };
    }
}
