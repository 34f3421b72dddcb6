/*
 * Callback whose two constructors fix both the selector and the types held in the untyped first
 * and second fields, so each cast in apply matches what was stored. The boolean-first constructor
 * builds a channel notification setter, and the activity-first one forwards a Scripts.Result to
 * the settings screen.
 */
package app.dispatch;

import app.glide.NewVideos;
import app.glide.Scripts;
import app.glide.SettingsActivity;

import com.google.android.material.button.MaterialButton;

import functions.Callback;

import org.json.JSONObject;

//新视频 与 settings 脚本结果映射
public final class SettingsLicenseMapper implements Callback {
    public final int selector;
    public final Object first;
    public final Object second;
    public final boolean flag;

    /**
     * Sets selector 1, so apply casts first to SettingsActivity and second to MaterialButton.
     */
    public SettingsLicenseMapper(SettingsActivity first, MaterialButton second, boolean flag) {
        selector = 1;
        this.first = first;
        this.second = second;
        this.flag = flag;
    }

    @Override
    public final Object apply(Object value) {
        switch (selector) {
            case 0:
                return NewVideos.setNotifyChannel(flag, (String) first, (String) second, (JSONObject) value);
            default:
                return SettingsActivity.onScriptsUpdated((SettingsActivity) first, (MaterialButton) second, flag, (Scripts.Result) value);
        }
    }

    /**
     * Sets selector 0; first and second are Strings passed with the JSONObject to
     * setNotifyChannel.
     */
    public SettingsLicenseMapper(boolean flag, String first, String second) {
        selector = 0;
        this.flag = flag;
        this.first = first;
        this.second = second;
    }
}
