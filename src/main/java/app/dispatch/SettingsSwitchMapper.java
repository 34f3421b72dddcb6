/*
 * Callback that forwards an asynchronous result to a SettingsActivity handler for the stored
 * activity, chosen by selector. Selector 0 expects a String, selector 2 a JSONObject, and every
 * other value a Boolean; the switch casts the value before the call.
 */
package app.dispatch;

import app.glide.SettingsActivity;

import functions.Callback;

import org.json.JSONObject;

//settings 开关类结果映射
public final class SettingsSwitchMapper implements Callback {
    public final int selector;
    public final SettingsActivity settings;

    public SettingsSwitchMapper(SettingsActivity activity, int selector) {
        this.selector = selector;
        settings = activity;
    }

    @Override
    public final Object apply(Object value) {
        // Any selector outside 0 to 7 reaches onBackupTypeChosen, for example 8 or -1. A value of
        // the wrong type for the chosen branch throws ClassCastException.
        switch (selector) {
            case 0:
                return SettingsActivity.setUpdateMessage(settings, (String) value);
            case 1:
                return SettingsActivity.onAppLockToggled(settings, (Boolean) value);
            case 2:
                return SettingsActivity.onSettingsChanged(settings, (JSONObject) value);
            case 3:
                return SettingsActivity.onAutoBackupToggled(settings, (Boolean) value);
            case 4:
                return SettingsActivity.onDebugToggled(settings, (Boolean) value);
            case 5:
                return SettingsActivity.onAppLockConfirmed(settings, (Boolean) value);
            case 6:
                return SettingsActivity.onAppLockDisabled(settings, (Boolean) value);
            case 7:
                return SettingsActivity.onAutoBackupResult(settings, (Boolean) value);
            default:
                return SettingsActivity.onBackupTypeChosen(settings, (Boolean) value);
        }
    }
}
