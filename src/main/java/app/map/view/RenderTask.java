package app.map.view;

/** Work the widget runs once the engine's viewport is set. */
interface RenderTask {
    void run();
}
