package app.map.view;

/** What the touch handling tells the map: whether a gesture is moving it now. */
final class TouchState {
    boolean interacting;
}
