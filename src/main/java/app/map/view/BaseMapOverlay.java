package app.map.view;

/**
 * The base map: tiles of the current map scheme from the tile host, with the settings' languages and
 * geopolitical view. The app id and token stay placeholders; nothing here supplies them.
 */
public class BaseMapOverlay extends MapOverlay {
    private final int pixelRatio;

    public BaseMapOverlay(int pixelRatio) {
        this.pixelRatio = pixelRatio;
    }

    @Override
    public String getUrl(int x, int y, int zoom) {
        MapSettings settings = MapSettings.getInstance();
        String scheme = settings.getSetting("MAP-SCHEME");
        String view = settings.getSetting("GEPOPLITICAL-VIEW");
        return MapSettings.getTileUrl(scheme, pixelRatio)
                .replace("SERVER-NUMBER", Integer.toString(1 + Math.abs(x + y) % 4))
                .replace("MAP-SCHEME", scheme)
                .replace("ZOOM", Integer.toString(zoom))
                .replace("COL", Integer.toString(x))
                .replace("ROW", Integer.toString(y))
                .replace("PRIMARY-LANGUAGE", settings.getSetting("PRIMARY-LANGUAGE"))
                .replace("SECONDARY-LANGUAGE", settings.getSetting("SECONDARY-LANGUAGE"))
                .replace("GEPOPLITICAL-VIEW", view == null ? "" : view);
    }

    @Override
    public int getMode() {
        return -1;
    }

    @Override
    public int getScale() {
        return 256 * pixelRatio;
    }
}
