/*
 * Dialog show listener that passes the shown dialog and a stored h_2 value to a bug report,
 * license or share handler, chosen by mode.
 */
package app.dispatch;

import android.content.DialogInterface;

import app.glide.BugReport;
import app.glide.LicenseActivity;
import app.glide.ShareSheet;

import i2.h_2;

public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final int mode;
    public final h_2 target;

    public DialogShowListener(h_2 panelHolder, int i) {
        this.mode = i;
        this.target = panelHolder;
    }

    @Override // android.content.DialogInterface.OnShowListener
    public final void onShow(DialogInterface dialogInterface) {
        switch (this.mode) {
            case 0:
                BugReport.expandBottomSheet(this.target, dialogInterface);
                return;
            case 1:
                LicenseActivity.onSheetShow(this.target, dialogInterface);
                return;
            // Mode 2 and any other value go to onShareShow.
            default:
                ShareSheet.onShareShow(this.target, dialogInterface);
                return;
        }
    }
}
