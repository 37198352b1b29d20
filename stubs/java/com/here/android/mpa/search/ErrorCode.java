// Stand-in for the map SDK's search ErrorCode (com.here.android.mpa.search), which is not served here:
// NONE on success; the suggestion request reports any failure as UNKNOWN.
package com.here.android.mpa.search;

public enum ErrorCode {
    NONE,
    UNKNOWN
}
