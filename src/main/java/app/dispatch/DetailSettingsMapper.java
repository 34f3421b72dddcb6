/*
 * Callback whose constructor decides the branch: a SettingsActivity with a flag builds a backup
 * file from the JSONObject, and a String with a flag updates hidden topics.
 */
package app.dispatch;

import app.glide.DetailActivity;
import app.glide.SettingsActivity;

import functions.Callback;

import org.json.JSONObject;

//详情页 与 settings 映射
public final class DetailSettingsMapper implements Callback {
    public final int selector;
    public final Object first;
    public final boolean flag;

    /**
     * Selector 1 routes to createBackupFile, so first always holds a SettingsActivity here.
     */
    public DetailSettingsMapper(SettingsActivity first, boolean flag) {
        selector = 1;
        this.first = first;
        this.flag = flag;
    }

    @Override
    public final Object apply(Object value) {
        switch (selector) {
            case 0:
                return DetailActivity.updateHiddenTopics(flag, (String) first, (JSONObject) value);
            default:
                return SettingsActivity.createBackupFile((SettingsActivity) first, flag, (JSONObject) value);
        }
    }

    /**
     * Selector 0 keeps a String in first for updateHiddenTopics.
     */
    public DetailSettingsMapper(String first, boolean flag) {
        selector = 0;
        this.flag = flag;
        this.first = first;
    }
}
