package app.map.view;

/** A search request of one type. */
public abstract class BaseRequest {
    public enum SearchType { GEOCODE, DISCOVER }

    final SearchType searchType;

    BaseRequest(SearchType searchType) {
        this.searchType = searchType;
    }
}
