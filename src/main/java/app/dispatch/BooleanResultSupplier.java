/*
 * Supplier that captures two objects and a boolean and returns the result of either a MainActivity
 * panel step or a SettingsActivity toggle refresh, chosen by mode.
 */
package app.dispatch;

import app.glide.MainActivity;
import app.glide.SettingsActivity;
import app.glide.Ui;

import i2.h_2;

import q3.a_2;

public final class BooleanResultSupplier implements a_2 {
    public final int mode;
    public final Object first;
    public final Object second;
    public final boolean flag;

    /**
     * first and second are untyped so that one class can serve both targets. Their real types are
     * checked only by the casts in b(), where a mismatch throws ClassCastException.
     */
    public BooleanResultSupplier(int i, Object obj, Object obj2, boolean z) {
        this.mode = i;
        this.first = obj;
        this.second = obj2;
        this.flag = z;
    }

    @Override // q3.a_2
    public final Object b() {
        switch (this.mode) {
            case 0:
                return MainActivity.showPanelStep26((h_2) this.first, (MainActivity) this.second, this.flag);
            default:
                return SettingsActivity.refreshToggle((Ui.SwitchRow) this.first, (String) this.second, this.flag);
        }
    }
}
