package app.map.view;

import android.content.Context;

abstract class SettingsBase {

    /** The settings singleton, as MapSettings.getInstance(Context). */
    static MapSettings of(Context context) {
        return MapSettings.getInstance(context);
    }
}
