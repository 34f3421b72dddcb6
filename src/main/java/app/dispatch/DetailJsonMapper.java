/*
 * Callback that hands a JSONObject to DetailActivity's list removal or list addition, along with a
 * label and key fixed at construction, and returns whatever that method returns.
 */
package app.dispatch;

import app.glide.DetailActivity;

import functions.Callback;

import org.json.JSONObject;

//详情页 JSON 回调
public final class DetailJsonMapper implements Callback {
    public final int selector;
    public final String label;
    public final String key;

    public DetailJsonMapper(int selector, String label, String key) {
        this.selector = selector;
        this.label = label;
        this.key = key;
    }

    @Override
    public final Object apply(Object value) {
        // Only 0 removes; every other selector adds. A value that is not a JSONObject throws
        // ClassCastException at the cast.
        switch (selector) {
            case 0:
                return DetailActivity.removeFromList(label, key, (JSONObject) value);
            default:
                return DetailActivity.addToList(label, key, (JSONObject) value);
        }
    }
}
