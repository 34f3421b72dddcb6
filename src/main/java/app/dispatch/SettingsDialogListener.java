/*
 * Routes a dialog button click to one of the SettingsActivity static handlers, chosen by an
 * integer fixed at construction, so one listener class serves every settings dialog. The stored
 * activity, the clicked dialog and the button index are passed through unchanged.
 */
package app.dispatch;

import android.content.DialogInterface;

import app.glide.SettingsActivity;

//settings 对话框监听
public final class SettingsDialogListener implements DialogInterface.OnClickListener {
    /**
     * Fixed per instance; any value outside 0 to 6 falls to the default branch.
     */
    public final int selector;
    public final SettingsActivity settings;

    public SettingsDialogListener(SettingsActivity activity, int selector) {
        this.selector = selector;
        settings = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // For example, selector 3 calls onConfirmClearWatchTime, while selector 7 and selector -1
        // both reach onRollbackConfirmed.
        switch (selector) {
            case 0:
                SettingsActivity.onClearWatchTime(settings, dialog, which);
                break;
            case 1:
                SettingsActivity.onClearMusicCache(settings, dialog, which);
                break;
            case 2:
                SettingsActivity.openAdminFromLicense(settings, dialog, which);
                break;
            case 3:
                SettingsActivity.onConfirmClearWatchTime(settings, dialog, which);
                break;
            case 4:
                SettingsActivity.onHomeResetUndo(settings, dialog, which);
                break;
            case 5:
                SettingsActivity.onConfirmHomeReset(settings, dialog, which);
                break;
            case 6:
                SettingsActivity.onClearResume(settings, dialog, which);
                break;
            default:
                SettingsActivity.onRollbackConfirmed(settings, dialog, which);
                break;
        }
    }
}
