/*
 * Animator update listener that passes each frame's ValueAnimator, together with the stored sheet,
 * to one of two PlayerSheet methods chosen by mode.
 */
package app.dispatch;

import android.animation.ValueAnimator;

import app.glide.PlayerSheet;

public final class PlayerSheetAnimationListener implements ValueAnimator.AnimatorUpdateListener {
    public final int mode;
    public final PlayerSheet sheet;

    public PlayerSheetAnimationListener(PlayerSheet playerSheet, int i) {
        this.mode = i;
        this.sheet = playerSheet;
    }

    @Override // android.animation.ValueAnimator.AnimatorUpdateListener
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        switch (this.mode) {
            case 0:
                PlayerSheet.setCoverTranslation(this.sheet, valueAnimator);
                return;
            // Any mode other than 0 selects updatePageBack.
            default:
                PlayerSheet.updatePageBack(this.sheet, valueAnimator);
                return;
        }
    }
}
