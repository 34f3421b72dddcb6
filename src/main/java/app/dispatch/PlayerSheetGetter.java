/*
 * Supplies twelve different PlayerSheet computations through b(). Each instance binds one sheet
 * and one mode. Every call runs the chosen static method again, so the value reflects the sheet's
 * state when b() is called, not when the instance was made.
 */
package app.dispatch;

import app.glide.PlayerSheet;

import q3.a_2;

public final class PlayerSheetGetter implements a_2 {
    public final int mode;
    public final PlayerSheet sheet;

    public PlayerSheetGetter(PlayerSheet playerSheet, int i) {
        this.mode = i;
        this.sheet = playerSheet;
    }

    @Override // q3.a_2
    public final Object b() {
        // Nothing is cached, so two calls of b() on one instance call the target method twice.
        switch (this.mode) {
            case 0:
                return PlayerSheet.normalAbsValue(this.sheet);
            case 1:
                return PlayerSheet.centerPullCallback(this.sheet);
            case 2:
                return PlayerSheet.normalAbsFor(this.sheet);
            case 3:
                return PlayerSheet.resetPullLater(this.sheet);
            case 4:
                return PlayerSheet.expandCallback(this.sheet);
            case 5:
                return PlayerSheet.resetPullAfterExit(this.sheet);
            case 6:
                return PlayerSheet.centerAbsValue(this.sheet);
            case 7:
                return PlayerSheet.settleCenter(this.sheet);
            case 8:
                return PlayerSheet.dismissCallback(this.sheet);
            case 9:
                return PlayerSheet.normalAbsOf(this.sheet);
            case 10:
                return PlayerSheet.resetPullCallback(this.sheet);
            // Mode 11 and every value outside 0 to 10, negatives included, take centerAbsOf.
            default:
                return PlayerSheet.centerAbsOf(this.sheet);
        }
    }
}
