package app.map.view;

import java.lang.ref.WeakReference;

/** Starts a validated geocode request with its current listener. */
final class GeocodeRequestRunner implements Runnable {
    private final GeocodeRequest request;

    GeocodeRequestRunner(GeocodeRequest request) {
        this.request = request;
    }

    @Override
    public void run() {
        request.startRequest(new WeakReference<>(request.listener));
    }
}
