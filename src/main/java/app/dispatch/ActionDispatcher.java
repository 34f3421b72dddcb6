/*
 * Packs an integer mode and four untyped slots so that one class can stand in for five different
 * zero-argument calls. b() switches on the mode, casts the slots back to the types the chosen
 * static method takes, and returns that method's result. A slot of the wrong type only fails at
 * that cast, as a ClassCastException when b() runs.
 */
package app.dispatch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import app.glide.License;
import app.glide.MainActivity;
import app.glide.SettingsActivity;
import app.glide.ShareSheet;

import i2.h_2;

import java.io.Serializable;
import java.util.List;

import org.json.JSONObject;

import q3.a_2;
import q3.q_2;
import r3.l_2;

public final class ActionDispatcher implements a_2 {
    public final int mode;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;

    /**
     * Slots are filled in parameter order. Modes 1 and 3 read first, second, third, fourth, so
     * with this constructor their targets get the arguments in the order passed here.
     */
    public ActionDispatcher(Activity activity, String str, Object obj, Serializable serializable, int i) {
        this.mode = i;
        this.first = activity;
        this.second = str;
        this.third = obj;
        this.fourth = serializable;
    }

    /**
     * obj2 goes to third and obj3 to second. Modes 0, 2 and the default read first, third, second,
     * fourth, so with this constructor their targets get the arguments in the order passed here.
     */
    public ActionDispatcher(Object obj, Object obj2, Object obj3, Object obj4, int i) {
        this.mode = i;
        this.first = obj;
        this.third = obj2;
        this.second = obj3;
        this.fourth = obj4;
    }

    @Override // q3.a_2
    public final Object b() {
        switch (this.mode) {
            case 0:
                return License.requestAsyncWork((JSONObject) this.first, (Context) this.third, (String) this.second, (q_2) this.fourth);
            case 1:
                return MainActivity.askSave3((MainActivity) this.first, (String) this.second, (List) this.third, (l_2) this.fourth);
            case 2:
                return SettingsActivity.updateTodayStats((TextView) this.first, (TextView) this.third, (TextView) this.second, (TextView) this.fourth);
            case 3:
                return ShareSheet.showShareDialog((Activity) this.first, (String) this.second, (h_2) this.third, (String) this.fourth);
            // Mode 4 and any value outside 0 to 3 end up in startShare, so a wrong mode is not
            // rejected.
            default:
                return ShareSheet.startShare((h_2) this.first, (a_2) this.third, (Activity) this.second, (Intent) this.fourth);
        }
    }
}
