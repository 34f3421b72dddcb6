/*
 * One-argument callback: j takes a value, casts it to the type the chosen mode needs, passes it
 * with the two captured objects to a static method and returns that method's result.
 */
package app.dispatch;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.glide.Backup;
import app.glide.MainActivity;
import app.glide.Store;

import i2.h_2;

import org.json.JSONArray;
import org.json.JSONObject;

import q3.l_2;

public final class ResultMapper implements l_2 {
    public final int mode;
    public final Object first;
    public final Object second;

    /**
     * The order is first object, mode, second object, unlike most classes here, which take the
     * mode last.
     */
    public ResultMapper(Object obj, int i, Object obj2) {
        this.mode = i;
        this.first = obj;
        this.second = obj2;
    }

    @Override // q3.l_2
    public final Object j(Object obj) {
        switch (this.mode) {
            case 0:
                // second is cast to the same l_2 type this class implements, so another
                // ResultMapper can be handed on to scheduleAutoNow.
                return Backup.scheduleAutoNow((Context) this.first, (JSONObject) obj, (l_2) this.second);
            case 1:
                return MainActivity.fillUpdateRow2((TextView) this.first, (TextView) this.second, (String) obj);
            case 2:
                return MainActivity.transcriptText((JSONArray) this.first, (String) this.second, (Integer) obj);
            case 3:
                return MainActivity.showPanel6((h_2) this.first, (MainActivity) this.second, (LinearLayout) obj);
            // Mode 4 and any other value pass second on without a cast, so an object of any type
            // reaches putSetting.
            default:
                return Store.putSetting((String) this.first, this.second, (JSONObject) obj);
        }
    }
}
