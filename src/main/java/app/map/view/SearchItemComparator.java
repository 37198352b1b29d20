package app.map.view;

import java.util.Comparator;

/** Orders a page's items nearest first; items without a distance keep their order after them. */
final class SearchItemComparator implements Comparator<SearchItem> {

    SearchItemComparator(SearchResultPage page) {
    }

    @Override
    public int compare(SearchItem a, SearchItem b) {
        if (a.distance == null || b.distance == null) {
            return a.distance == null ? (b.distance == null ? 0 : 1) : -1;
        }
        return Integer.compare(a.distance, b.distance);
    }
}
