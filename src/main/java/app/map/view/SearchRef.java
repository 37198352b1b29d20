/*
 * Holds the query text and centre of a discovery page's search, compared by value so pages
 * answering the same search match.
 */
package app.map.view;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

/** Gson-mapped "search" object of a discovery page: the query and centre it answers. */
final class SearchRef {
    @SerializedName("query")
    private String query;
    @SerializedName("at")
    private String at;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Only exact SearchRef instances compare equal; fields absent on both sides count as the
        // same.
        if (o == null || o.getClass() != SearchRef.class) {
            return false;
        }
        SearchRef other = (SearchRef) o;
        return Objects.equals(query, other.query) && Objects.equals(at, other.at);
    }

    @Override
    public int hashCode() {
        return Objects.hash(query, at);
    }
}
