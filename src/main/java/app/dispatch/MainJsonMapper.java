/*
 * One-argument callback bound to MainActivity. j casts the incoming value to what the chosen step
 * expects (a Boolean, String, JSONObject, PlayerBridge.Media, Scripts.Result or LinearLayout) and
 * returns the step's result. The sixteen modes cover onCreate stages, URL handling, JSON messages,
 * settings and media changes, an update check and a panel step.
 */
package app.dispatch;

import android.widget.LinearLayout;

import app.glide.MainActivity;
import app.glide.PlayerBridge;
import app.glide.Scripts;

import org.json.JSONObject;

import q3.l_2;

public final class MainJsonMapper implements l_2 {
    public final int mode;
    public final MainActivity activity;

    public MainJsonMapper(MainActivity mainActivity, int i) {
        this.mode = i;
        this.activity = mainActivity;
    }

    @Override // q3.l_2
    public final Object j(Object obj) {
        switch (this.mode) {
            case 0:
                // The Boolean modes 0, 7 and 10 unbox with booleanValue, so a null argument throws
                // NullPointerException here, before the step runs. The other casts let null
                // through to the step.
                return MainActivity.onAutoRefresh(this.activity, ((Boolean) obj).booleanValue());
            case 1:
                return MainActivity.openUrlFromIntent(this.activity, (String) obj);
            case 2:
                return MainActivity.onCreateStep31(this.activity, (String) obj);
            case 3:
                return MainActivity.onCreateStep33(this.activity, (JSONObject) obj);
            case 4:
                return MainActivity.onCreateOpen(this.activity, (String) obj);
            case 5:
                return MainActivity.onCreateStep38(this.activity, (String) obj);
            case 6:
                return MainActivity.handleBrowseUrl(this.activity, (String) obj);
            case 7:
                return MainActivity.onCreateStep40(this.activity, ((Boolean) obj).booleanValue());
            case 8:
                // Modes 3, 8 and 11 all take a JSONObject. The mode, not the object's contents,
                // decides which handler receives it.
                return MainActivity.handleJsonMessage(this.activity, (JSONObject) obj);
            case 9:
                return MainActivity.onCreateStep43(this.activity, (String) obj);
            case 10:
                return MainActivity.appVisibility(this.activity, ((Boolean) obj).booleanValue());
            case 11:
                return MainActivity.onSettingsChanged(this.activity, (JSONObject) obj);
            case 12:
                return MainActivity.onMediaChanged(this.activity, (PlayerBridge.Media) obj);
            case 13:
                return MainActivity.checkUpdateResult(this.activity, (Scripts.Result) obj);
            case 14:
                return MainActivity.showPanelStep19(this.activity, (LinearLayout) obj);
            // Mode 15 and any other value treat the argument as a String for onCreateStep18. An
            // argument of another type throws ClassCastException.
            default:
                return MainActivity.onCreateStep18(this.activity, (String) obj);
        }
    }
}
