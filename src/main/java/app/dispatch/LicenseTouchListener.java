/*
 * Stateless touch listener that returns LicenseActivity.onPressTouch's result, so that method
 * decides whether the touch event is consumed.
 */
package app.dispatch;

import android.view.MotionEvent;
import android.view.View;

import app.glide.LicenseActivity;

public final class LicenseTouchListener implements View.OnTouchListener {
    @Override // android.view.View.OnTouchListener
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        return LicenseActivity.onPressTouch(view, motionEvent);
    }
}
