/*
 * Checked-change listener with three behaviours. Modes 0 and 1 pass the toggle, with a captured
 * value, to a DetailActivity or SettingsActivity handler. The default mode passes a Chip's check
 * change on to the chip's group and then to the chip's own listener.
 */
package app.dispatch;

import android.widget.CompoundButton;

import app.glide.DetailActivity;
import app.glide.SettingsActivity;

import com.google.android.material.chip.Chip;

import r3.k_2;
import r2.a_2;
import r2.g_2;
import r0.b_2;

public final class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

    public final int mode;
    /**
     * value is a String for mode 0, a k_2 for mode 1 and the Chip itself for any other mode.
     */
    public final Object value;

    public CheckedChangeListener(int i, Object obj) {
        this.mode = i;
        this.value = obj;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        switch (this.mode) {
            case 0:
                DetailActivity.onTopicToggled((String) this.value, compoundButton, z);
                return;
            case 1:
                SettingsActivity.onEnabledToggled((k_2) this.value, compoundButton, z);
                return;
            default:
                Chip chip = (Chip) this.value;
                // The chip's p field is used only when it is set. It must be a b_2 whose a field
                // holds an a_2, or the casts throw.
                g_2 listener = chip.p;
                if (listener != null) {
                    a_2 group = (a_2) ((b_2) listener).a;
                    // Checking calls a(chip) and unchecking calls e(chip, group.e). d() runs only
                    // if the chosen call returned true.
                    if (z ? group.a(chip) : group.e(chip, group.e)) {
                        group.d();
                    }
                }
                // The chip's own o listener runs after the group step and receives the original
                // button and state.
                CompoundButton.OnCheckedChangeListener onCheckedChangeListener = chip.o;
                if (onCheckedChangeListener != null) {
                    onCheckedChangeListener.onCheckedChanged(compoundButton, z);
                    return;
                }
                return;
        }
    }
}
