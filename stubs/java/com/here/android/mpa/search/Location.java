// Stand-in for the map SDK's search Location (com.here.android.mpa.search): the location of a geocode match, read by
// Gson; the code uses only the type.
package com.here.android.mpa.search;

public final class Location {
}
