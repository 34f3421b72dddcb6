/*
 * Activity result callback for the settings screen's document choosers. It passes the returned Uri
 * to the backup handler for the stored activity.
 */
package app.dispatch;

import android.net.Uri;

import app.glide.SettingsActivity;

import androidx.activity.result.ActivityResultCallback;

//settings 文件选择回调
public final class SettingsUriCallback implements ActivityResultCallback {
    public final int selector;
    public final SettingsActivity settings;

    public SettingsUriCallback(SettingsActivity activity, int selector) {
        this.selector = selector;
        settings = activity;
    }

    @Override
    public final void onActivityResult(Object value) {
        // Selector 0 handles a newly created backup file, and any other value handles a picked
        // one. The Uri is forwarded as received, with no check here.
        switch (selector) {
            case 0:
                SettingsActivity.onBackupFileCreated(settings, (Uri) value);
                return;
            default:
                SettingsActivity.onBackupFilePicked(settings, (Uri) value);
                return;
        }
    }
}
