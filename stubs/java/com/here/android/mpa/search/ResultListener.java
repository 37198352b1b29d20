// Stand-in for the map SDK's search ResultListener (com.here.android.mpa.search): receives a request's data and
// error code.
package com.here.android.mpa.search;

public interface ResultListener<T> {
    void onCompleted(T data, ErrorCode error);
}
