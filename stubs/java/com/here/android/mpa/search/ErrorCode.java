// Stand-in for the map SDK's search ErrorCode (com.here.android.mpa.search): the outcomes the code names.
package com.here.android.mpa.search;

public enum ErrorCode {
    NONE, QUERY_TEXT_MISSING, QUERY_LOCATION_CONTEXT_INVALID, BAD_REQUEST, NETWORK_COMMUNICATION
}
