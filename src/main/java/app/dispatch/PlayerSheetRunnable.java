/*
 * Runnable that performs one of seven PlayerSheet actions on a stored sheet, chosen by mode.
 * Because it can be posted or scheduled, the sheet's state may have changed by the time it runs.
 */
package app.dispatch;

import app.glide.PlayerSheet;

public final class PlayerSheetRunnable implements Runnable {
    public final int mode;
    public final PlayerSheet sheet;

    public PlayerSheetRunnable(PlayerSheet playerSheet, int i) {
        this.mode = i;
        this.sheet = playerSheet;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The mode is final, so running the same instance again always calls the same method.
        switch (this.mode) {
            case 0:
                PlayerSheet.resetFullExit(this.sheet);
                return;
            case 1:
                PlayerSheet.hideFreezeView(this.sheet);
                return;
            case 2:
                PlayerSheet.startCoverAnim(this.sheet);
                return;
            case 3:
                PlayerSheet.resetWebOnOpen(this.sheet);
                return;
            case 4:
                PlayerSheet.hideCoverNow(this.sheet);
                return;
            case 5:
                PlayerSheet.applyIfIdle(this.sheet);
                return;
            // Mode 6 and any value it does not recognise call onCoverTimeout.
            default:
                PlayerSheet.onCoverTimeout(this.sheet);
                return;
        }
    }
}
