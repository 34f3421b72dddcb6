/*
 * Runnable carrying a string key and a JSONObject. When run, it either starts a MusicCache receive
 * or restores or saves player state through PlayerBridge, chosen by mode.
 */
package app.dispatch;

import app.glide.MusicCache;
import app.glide.PlayerBridge;

import org.json.JSONObject;

public final class JsonRunnable implements Runnable {

    public final int mode;
    public final String key;
    public final JSONObject json;

    /**
     * With an explicit mode, 0 begins a receive, 1 restores state, and any other value saves
     * state.
     */
    public JsonRunnable(String str, JSONObject jSONObject, int i) {
        this.mode = i;
        this.key = str;
        this.json = jSONObject;
    }

    /**
     * This two-argument form always gives mode 1, so run calls restoreState.
     */
    public JsonRunnable(String key, JSONObject json) {
        this.mode = 1;
        this.json = json;
        this.key = key;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                MusicCache.beginRecv(this.key, this.json);
                return;
            case 1:
                PlayerBridge.restoreState(this.key, this.json);
                return;
            default:
                PlayerBridge.saveState(this.key, this.json);
                return;
        }
    }
}
