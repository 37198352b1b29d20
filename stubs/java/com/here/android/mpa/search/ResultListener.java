// Stand-in for the map SDK's search ResultListener (com.here.android.mpa.search), which is not served here:
// receives a request's result on the main thread.
package com.here.android.mpa.search;

public interface ResultListener<T> {

    void onCompleted(T data, ErrorCode error);
}
