package app.map.view;

import com.google.gson.annotations.SerializedName;
import com.here.android.mpa.search.DiscoveryResult;
import com.here.android.mpa.search.PlaceLink;

import java.util.Objects;

/** Gson-mapped item of a discovery page: a place, or a link to a further search. */
public final class SearchItem {
    @SerializedName("type")
    private String type;
    @SerializedName("id")
    private String id;
    @SerializedName("title")
    private String title;
    /** Metres from the search centre; absent when the search had none or the item is no place. */
    @SerializedName("distance")
    Integer distance;

    String getType() {
        return type;
    }

    static DiscoveryResult toPlace(SearchItem item) {
        return new PlaceLink(item);
    }

    static DiscoveryResult toResult(SearchItem item) {
        return new DiscoveryResult(item);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || o.getClass() != SearchItem.class) {
            return false;
        }
        SearchItem other = (SearchItem) o;
        return Objects.equals(type, other.type) && Objects.equals(id, other.id)
                && Objects.equals(title, other.title) && Objects.equals(distance, other.distance);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, id, title, distance);
    }
}
