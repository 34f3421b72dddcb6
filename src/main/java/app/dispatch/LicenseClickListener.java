/*
 * Routes clicks on license screen views to seven LicenseActivity handlers. The mode given at
 * construction ties each instance to one handler, and the clicked view is passed on together with
 * the activity.
 */
package app.dispatch;

import android.view.View;

import app.glide.LicenseActivity;

public final class LicenseClickListener implements View.OnClickListener {
    public final int mode;
    public final LicenseActivity activity;

    /**
     * The listener keeps a strong reference to the activity for as long as any view holds the
     * listener.
     */
    public LicenseClickListener(LicenseActivity licenseActivity, int i) {
        this.mode = i;
        this.activity = licenseActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                LicenseActivity.onSubmitClick(this.activity, view);
                return;
            case 1:
                LicenseActivity.onRequestClick(this.activity, view);
                return;
            case 2:
                LicenseActivity.onStartClick(this.activity, view);
                return;
            case 3:
                LicenseActivity.onCloseClick(this.activity, view);
                return;
            case 4:
                LicenseActivity.onFocusInputClick(this.activity, view);
                return;
            case 5:
                LicenseActivity.onInputClick(this.activity, view);
                return;
            // Mode 6 and any value outside 0 to 5 end up in onPasteClick, so a mistyped mode
            // pastes instead of failing.
            default:
                LicenseActivity.onPasteClick(this.activity, view);
                return;
        }
    }
}
