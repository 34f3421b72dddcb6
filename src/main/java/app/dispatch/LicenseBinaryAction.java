/*
 * Two-argument callback bound to the license screen. i passes its arguments, with the activity, to
 * the redeem result handler or the status result handler.
 */
package app.dispatch;

import app.glide.License;
import app.glide.LicenseActivity;

import q3.p_2;

public final class LicenseBinaryAction implements p_2 {
    public final int mode;
    public final LicenseActivity activity;

    public LicenseBinaryAction(LicenseActivity licenseActivity, int i) {
        this.mode = i;
        this.activity = licenseActivity;
    }

    @Override // q3.p_2
    public final Object i(Object obj, Object obj2) {
        switch (this.mode) {
            case 0:
                return LicenseActivity.onRedeemResult(this.activity, (License.Lic) obj, (String) obj2);
            // The argument roles are swapped here: the second argument is cast to License.Lic and
            // the first to String. Callers of any non-zero-mode instance must therefore pass the
            // string first.
            default:
                return LicenseActivity.onStatusResult(this.activity, (License.Lic) obj2, (String) obj);
        }
    }
}
