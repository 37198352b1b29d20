/*
 * Holds a place rating, an average and a count, read from JSON through the Gson field names, and
 * links it to the HERE SDK Ratings type. Conversion in either direction uses a static Accessor and
 * Converter installed by setFactories.
 */
package app.map.view;

import com.google.gson.annotations.SerializedName;
import com.here.android.mpa.search.Ratings;

public class RatingsModel {
    @SerializedName("average")
    private Double average;
    @SerializedName("count")
    private Integer count;

    private static Converter<Ratings, RatingsModel> converter;
    private static Accessor<Ratings, RatingsModel> cache;

    /**
     * Replaces both static hooks. Until it is called, fromRatings and toRatings throw a
     * NullPointerException.
     */
    public static void setFactories(Accessor<Ratings, RatingsModel> cache,
            Converter<Ratings, RatingsModel> converter) {
        RatingsModel.cache = cache;
        RatingsModel.converter = converter;
    }

    static {
        ClassInitHelper.init(Ratings.class);
    }

    /**
     * Package-private. The primitive arguments are boxed, so a model built here never holds null.
     */
    RatingsModel(int count, double average) {
        this.count = count;
        this.average = average;
    }

    public final double getAverage() {
        return average;
    }

    public final int getCount() {
        return count;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        RatingsModel other;
        // Requires an exact class match. A Ratings argument is first converted with fromRatings
        // and then compared by value.
        if (RatingsModel.class == obj.getClass()) {
            other = (RatingsModel) obj;
        } else if (Ratings.class == obj.getClass()) {
            other = fromRatings((Ratings) obj);
        } else {
            return false;
        }

        // Double.equals treats NaN as equal to NaN, but 0.0 as different from -0.0. Null matches
        // only null.
        if (average == null) {
            if (other.average != null) {
                return false;
            }
        } else if (!average.equals(other.average)) {
            return false;
        }

        if (count == null) {
            if (other.count != null) {
                return false;
            }
        } else if (!count.equals(other.count)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hashes the same two fields that equals compares, using 0 for null.
        result = prime * result + (average == null ? 0 : average.hashCode());
        result = prime * result + (count == null ? 0 : count.hashCode());
        return result;
    }

    static RatingsModel fromRatings(Ratings params) {
        return cache.get(params);
    }

    static Ratings toRatings(RatingsModel model) {
        // A null model maps to null without touching the converter.
        return model != null ? converter.convert(model) : null;
    }

}
