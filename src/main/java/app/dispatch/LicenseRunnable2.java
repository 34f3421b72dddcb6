/*
 * Runnable bound to the license activity that performs one deferred step: a poll retry, a poll
 * tick, onWelcomeDone, or submitWhenFull on the LicenseActivity$onCreate$9$2 class.
 */
package app.dispatch;

import app.glide.LicenseActivity;
import app.glide.LicenseActivity$onCreate$9$2;

public final class LicenseRunnable2 implements Runnable {
    public final int mode;
    public final LicenseActivity activity;

    /**
     * The activity is held strongly, so a pending post or schedule keeps it reachable until the
     * runnable runs or is dropped.
     */
    public LicenseRunnable2(LicenseActivity licenseActivity, int i) {
        this.mode = i;
        this.activity = licenseActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                LicenseActivity.onPollRetry(this.activity);
                return;
            case 1:
                LicenseActivity.onPollTick(this.activity);
                return;
            case 2:
                LicenseActivity.onWelcomeDone(this.activity);
                return;
            // Mode 3 and any other value route to submitWhenFull.
            default:
                LicenseActivity$onCreate$9$2.submitWhenFull(this.activity);
                return;
        }
    }
}
