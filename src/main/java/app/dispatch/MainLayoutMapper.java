/*
 * One-argument mapper with two setups, chosen by constructor. One passes a received LinearLayout
 * to a MainActivity panel step. The other passes a received JSONObject, together with three
 * strings, to PlayerBridge.playTrack.
 */
package app.dispatch;

import android.widget.LinearLayout;

import app.glide.MainActivity;
import app.glide.PlayerBridge;

import i2.h_2;

import org.json.JSONObject;

import q3.l_2;

public final class MainLayoutMapper implements l_2 {
    public final int mode;
    public final Object first;
    public final Object second;
    public final String text;

    /**
     * Three strings give mode 1. The first becomes text and leads the playTrack call, and the
     * other two keep their order after it.
     */
    public MainLayoutMapper(String str, String str2, String str3) {
        this.mode = 1;
        this.text = str;
        this.first = str2;
        this.second = str3;
    }

    /**
     * These parameter types give mode 0, with text passed last to showPanelStep17.
     */
    public MainLayoutMapper(h_2 panelHolder, MainActivity mainActivity, String str) {
        this.mode = 0;
        this.first = panelHolder;
        this.second = mainActivity;
        this.text = str;
    }

    @Override // q3.l_2
    public final Object j(Object obj) {
        // j casts its argument according to the mode: LinearLayout for 0, JSONObject otherwise. A
        // mismatch throws ClassCastException.
        switch (this.mode) {
            case 0:
                return MainActivity.showPanelStep17((h_2) this.first, (MainActivity) this.second, this.text, (LinearLayout) obj);
            default:
                return PlayerBridge.playTrack(this.text, (String) this.first, (String) this.second, (JSONObject) obj);
        }
    }
}
