/*
 * Callback that pairs a fixed name with the incoming value. Selector 0 treats the value as a
 * JSONObject for channel rate removal; otherwise the value is a Boolean stored as a toggle under
 * that name.
 */
package app.dispatch;

import app.glide.DetailActivity;
import app.glide.SettingsActivity;

import functions.Callback;

import org.json.JSONObject;

//详情页 与 settings 值映射
public final class SettingsValueMapper implements Callback {
    public final int selector;
    public final String name;

    public SettingsValueMapper(String name, int selector) {
        this.selector = selector;
        this.name = name;
    }

    @Override
    public final Object apply(Object value) {
        // Each branch casts to its own type, so a value of the wrong type throws
        // ClassCastException.
        switch (selector) {
            case 0:
                return DetailActivity.removeChannelRate(name, (JSONObject) value);
            default:
                return SettingsActivity.storeToggle(name, (Boolean) value);
        }
    }
}
