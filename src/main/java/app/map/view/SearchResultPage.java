/*
 * Holds one page of search results mapped by Gson from the "items", "next", "previous", "offset"
 * and "search" keys. It builds discovery requests for the adjacent pages and turns its items into
 * DiscoveryResult objects. Conversions to and from DiscoveryResultPage go through a static lookup
 * and converter that setFactories installs. fromPage, toPage and equality against a
 * DiscoveryResultPage all depend on them. The request parameters given to setRequestParams are
 * reused for both next and previous requests.
 */
package app.map.view;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.here.android.mpa.search.DiscoveryRequest;
import com.here.android.mpa.search.DiscoveryResult;
import com.here.android.mpa.search.DiscoveryResultPage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchResultPage {
    static {
        // Passes DiscoveryResultPage's class to ClassInitHelper.init when this class is first
        // loaded.
        ClassInitHelper.init(DiscoveryResultPage.class);
    }

    /**
     * The lookup and converter are static, so every instance shares them and the last call
     * replaces earlier ones.
     */
    public static void setFactories(Accessor<DiscoveryResultPage, SearchResultPage> pages, Converter<DiscoveryResultPage, SearchResultPage> converter) {
        pageLookup = pages;
        pageConverter = converter;
    }

    @SerializedName("next")
    private String nextUrl;

    @SerializedName("offset")
    private Integer offset;

    @SerializedName("previous")
    private String previousUrl;

    @SerializedName("items")
    private List<SearchItem> resultItems = new ArrayList<>();

    @SerializedName("search")
    private SearchRef search;

    private Map<String, String> requestParams = new HashMap<>();

    private static Converter<DiscoveryResultPage, SearchResultPage> pageConverter;
    private static Accessor<DiscoveryResultPage, SearchResultPage> pageLookup;

    public final DiscoveryRequest nextPageRequest() {
        return DiscoveryRequestFactory.getInstance().createRequest(nextUrl, requestParams);
    }

    /**
     * A page without an "offset" value reports offset 0.
     */
    public final int getOffset() {
        return offset != null ? offset : 0;
    }

    public final DiscoveryRequest previousPageRequest() {
        return DiscoveryRequestFactory.getInstance().createRequest(previousUrl, requestParams);
    }

    public void sortItems() {
        // Sorts the item list in place, with a comparator built from this page.
        Collections.sort(resultItems, new SearchItemComparator(this));
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Another SearchResultPage is compared field by field. A DiscoveryResultPage is first
        // mapped through fromPage, and any other type is unequal.
        return (obj.getClass() == SearchResultPage.class) ?
                pagesEqual(this, (SearchResultPage) obj)
                : obj.getClass() == DiscoveryResultPage.class &&
                pagesEqual(this, fromPage((DiscoveryResultPage) obj));
    }

    /**
     * Compares items, next URL, offset, previous URL and search reference, but not the request
     * parameters. A null URL on the first page matches a null or empty one on the second. For
     * example, next null against "" is equal, while "" against null is not, because
     * "".equals(null) is false.
     */
    private static boolean pagesEqual(SearchResultPage first, SearchResultPage second) {
        if (first.resultItems == null) {
            if (second.resultItems != null) {
                return false;
            }
        } else if (!first.resultItems.equals(second.resultItems)) {
            return false;
        }
        if (first.nextUrl == null) {
            if (!TextUtils.isEmpty(second.nextUrl)) {
                return false;
            }
        } else if (!first.nextUrl.equals(second.nextUrl)) {
            return false;
        }
        if (first.offset == null) {
            if (second.offset != null) {
                return false;
            }
        } else if (!first.offset.equals(second.offset)) {
            return false;
        }
        if (first.previousUrl == null) {
            if (!TextUtils.isEmpty(second.previousUrl)) {
                return false;
            }
        } else if (!first.previousUrl.equals(second.previousUrl)) {
            return false;
        }
        if (first.search == null) {
            if (second.search != null) {
                return false;
            }
        } else if (!first.search.equals(second.search)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Mixes the same five fields as pagesEqual, using 31 as the multiplier. With every field
        // null the steps give 31, 961, 29791, 923521 and 28629151. A null URL hashes like ""
        // because "".hashCode() is 0.
        return ((((((((((resultItems == null) ? 0 : resultItems.hashCode()) + 31) * 31)
                + ((nextUrl == null) ? 0 : nextUrl.hashCode())) * 31)
                + ((offset == null) ? 0 : offset.hashCode())) * 31)
                + ((previousUrl == null) ? 0 : previousUrl.hashCode())) * 31)
                + ((search == null) ? 0 : search.hashCode());
    }

    static SearchResultPage fromPage(DiscoveryResultPage page) {
        return pageLookup.get(page);
    }

    static DiscoveryResultPage toPage(SearchResultPage searchPage) {
        // A null page converts to null without touching the converter.
        return searchPage != null ? pageConverter.convert(searchPage) : null;
    }

    public final List<DiscoveryResult> toDiscoveryResults() {
        List<DiscoveryResult> results = new ArrayList<>();
        // Null items give an empty list. Items whose type is "urn:nlp-types:place" become places,
        // and all others become plain results.
        if (resultItems != null) {
            for (SearchItem resultItem : resultItems) {
                if (resultItem.getType().contentEquals("urn:nlp-types:place")) {
                    results.add(SearchItem.toPlace(resultItem));
                } else {
                    results.add(SearchItem.toResult(resultItem));
                }
            }
        }
        return results;
    }

    void setRequestParams(Map<String, String> requestParams) {
        // Stores the given map itself, so the next and previous page requests use it as it stands.
        this.requestParams = requestParams;
    }
}
