// Stand-in for the map SDK's search ErrorCode (com.here.android.mpa.search), which is not served here:
// NONE on success; the outcomes the code names; the suggestion request reports any failure as UNKNOWN.
package com.here.android.mpa.search;

public enum ErrorCode {
    NONE, UNKNOWN, QUERY_TEXT_MISSING, QUERY_LOCATION_CONTEXT_INVALID, BAD_REQUEST, NETWORK_COMMUNICATION
}
