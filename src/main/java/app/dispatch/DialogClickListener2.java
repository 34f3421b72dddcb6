/*
 * Dialog click listener that passes the stored item list, the settings screen, the clicked dialog
 * and the clicked index to one of two SettingsActivity handlers chosen by mode.
 */
package app.dispatch;

import android.content.DialogInterface;

import app.glide.SettingsActivity;

import java.util.List;

public final class DialogClickListener2 implements DialogInterface.OnClickListener {
    public final int mode;
    public final List items;
    public final SettingsActivity activity;

    public DialogClickListener2(List list, SettingsActivity settingsActivity, int i) {
        this.mode = i;
        this.items = list;
        this.activity = settingsActivity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.mode) {
            case 0:
                SettingsActivity.onDeArrowSelected(this.items, this.activity, dialogInterface, i);
                return;
            // Every mode except 0 selects onMusicCacheSizeSelected.
            default:
                SettingsActivity.onMusicCacheSizeSelected(this.items, this.activity, dialogInterface, i);
                return;
        }
    }
}
