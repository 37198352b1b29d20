/*
 * Holds one geocode match (relevance, match level, per-field match quality and location), with
 * Gson names for the first three. Equality and hashing cover all four fields. convert turns a
 * match into a GeocodeResult through the converter that setCaches installs.
 */
package app.map.view;

import com.google.gson.annotations.SerializedName;
import com.here.android.mpa.search.GeocodeResult;
import com.here.android.mpa.search.Location;

import java.util.Map;

public class GeocodeMatch {

	@SerializedName("Relevance")
	private float relevance;
	@SerializedName("MatchLevel")
	private String matchLevel;
	@SerializedName("MatchQuality")
	private Map<String, Float> matchQuality;

	private Location location;

	private static Accessor<GeocodeResult, GeocodeMatch> cache;
    /**
     * Static and shared by every instance. setCaches must run before convert is given a non-null
     * match, or the call throws NullPointerException.
     */
    private static Converter<GeocodeResult, GeocodeMatch> converter;

    static {
        ClassInitHelper.init(GeocodeResult.class);
    }

    public static void setCaches(
            Accessor<GeocodeResult, GeocodeMatch> cache,
            Converter<GeocodeResult, GeocodeMatch> converter) {
        GeocodeMatch.cache = cache;
        GeocodeMatch.converter = converter;
    }

	public String getMatchLevel() {
		return matchLevel;
	}

	public Map<String, Float> getMatchQuality() {
		return matchQuality;
	}

	public float getRelevance() {
		return relevance;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;

		// Compares exact classes, so an instance never equals an instance of a subclass.
		if (o == null || GeocodeMatch.class != o.getClass())
			return false;

		GeocodeMatch that = (GeocodeMatch) o;

		if (Float.compare(that.relevance, relevance) != 0)
			return false;
		if (matchLevel != null ? !matchLevel.equals(that.matchLevel)
				: that.matchLevel != null)
			return false;
		if (matchQuality != null ? !matchQuality.equals(that.matchQuality)
				: that.matchQuality != null)
			return false;
		return !(location != null ? !location.equals(that.location)
				: that.location != null);

	}

	@Override
	public int hashCode() {
		// +0.0f and -0.0f are == equal, so both hash to 0, while equals tells them apart with
		// Float.compare; unequal objects may share a hash. NaN hashes by its canonical bits, and
		// Float.compare treats NaN as equal to itself, so the equals/hashCode contract still
		// holds.
		int result = (relevance != +0.0f ? Float.floatToIntBits(relevance) : 0);
		result = 31 * result
				+ (matchLevel != null ? matchLevel.hashCode() : 0);
		result = 31 * result
				+ (matchQuality != null ? matchQuality.hashCode() : 0);
		result = 31 * result + (location != null ? location.hashCode() : 0);
		return result;
	}
	
	static GeocodeResult convert(GeocodeMatch match) {
		// A null match yields null without touching the converter.
		return match != null ? converter.convert(match) : null;
	}

	public void setRelevance(float relevance) {
		this.relevance = relevance;
	}

	public void setMatchLevel(String matchLevel) {
		this.matchLevel = matchLevel;
	}

	public void setMatchQuality(Map<String, Float> matchQuality) {
		this.matchQuality = matchQuality;
	}

	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}
}
