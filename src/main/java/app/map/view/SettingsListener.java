package app.map.view;

/**
 * Settings manager callback for listening to changes in settings.
 * 
 */
public interface SettingsListener {

}
