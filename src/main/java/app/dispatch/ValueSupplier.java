/*
 * Supplier that stores two untyped values and, on get, casts them to the types one of several
 * unrelated static methods expects, then returns that method's result. The selector fixes which
 * method runs and so which types first and second must hold. Most targets are settings row
 * updates; the rest cover adding a detail entry, license reporting, link sharing, showing the
 * share sheet and string resolution.
 */
package app.dispatch;

import android.widget.LinearLayout;

import app.glide.DetailActivity;
import app.glide.License;
import app.glide.MainActivity;
import app.glide.SettingsActivity;
import app.glide.ShareSheet;
import app.glide.Ui;

import com.google.android.material.chip.Chip;
import com.google.android.material.textfield.TextInputEditText;

import panel.PanelHolder;

import java.util.List;

import org.json.JSONObject;

import functions.Callback;
import functions.Refresher;
import text.StringResolver;

//双参数无参回调分发
public final class ValueSupplier implements Refresher {
    public final int selector;
    public final Object first;
    public final Object second;

    /**
     * The caller chooses the selector, so it must match the objects passed in.
     */
    public ValueSupplier(Object first, int selector, Object second) {
        this.selector = selector;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object get() {
        // A mismatched object throws ClassCastException at the cast. Any value above 8 or below 0
        // calls resolve on a StringResolver with second as the key.
        switch (selector) {
            case 0:
                return DetailActivity.addEntryFromEditor((TextInputEditText) first, (String) second);
            case 1:
                return License.reportAsyncWork((JSONObject) first, (Callback) second);
            case 2:
                // The parameter order is the reverse of the fields: the String in second goes
                // first, then the JSONObject in first.
                return MainActivity.shareLinkResult((String) second, (JSONObject) first);
            case 3:
                return SettingsActivity.updateOfflineRow((Ui.LinkRow) first, (LinearLayout) second);
            case 4:
                return SettingsActivity.bindChipChecked((Chip) first, (String) second);
            case 5:
                return SettingsActivity.chooseDeArrow((List) first, (SettingsActivity) second);
            case 6:
                return SettingsActivity.updateDeArrowRow((Ui.LinkRow) first, (List) second);
            case 7:
                return SettingsActivity.updateBackupRows((Ui.LinkRow) first, (Ui.SwitchRow) second);
            case 8:
                return ShareSheet.show((PanelHolder) first, (Refresher) second);
            default:
                return ((StringResolver) first).resolve((String) second);
        }
    }

    /**
     * Fixes selector 2 and stores the String and JSONObject that shareLinkResult uses.
     */
    public ValueSupplier(String second, JSONObject first) {
        selector = 2;
        this.second = second;
        this.first = first;
    }
}
