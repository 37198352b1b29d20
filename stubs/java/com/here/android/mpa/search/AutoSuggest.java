// Stand-in for the map SDK's AutoSuggest (com.here.android.mpa.search), which is not served here:
// one text suggestion; the stand-in server only suggests places.
package com.here.android.mpa.search;

public class AutoSuggest {

    public enum Type {
        PLACE
    }

    private final Type type;
    private final String title;
    private final String highlightedTitle;

    AutoSuggest(Type type, String title, String highlightedTitle) {
        this.type = type;
        this.title = title;
        this.highlightedTitle = highlightedTitle;
    }

    public Type getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    /** The title as HTML, with the searched text in bold. */
    public String getHighlightedTitle() {
        return highlightedTitle;
    }
}
