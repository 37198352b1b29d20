// Stand-in for the map SDK's ViewObject (com.here.android.mpa.common): what a map view finds at a screen
// point; map objects are of this kind.
package com.here.android.mpa.common;

public abstract class ViewObject {
}
