/*
 * Supplier that returns the result of a PlayerSheet state call made with a captured boolean. The
 * order of the constructor's parameters, not an explicit number, decides which call is made.
 */
package app.dispatch;

import app.glide.PlayerSheet;

import q3.a_2;

public final class PlayerSheetFlagSupplier implements a_2 {
    public final int mode;
    public final PlayerSheet sheet;
    public final boolean flag;

    /**
     * Passing the sheet first gives mode 1, so b() calls hideCoverState.
     */
    public PlayerSheetFlagSupplier(PlayerSheet playerSheet, boolean z) {
        this.mode = 1;
        this.sheet = playerSheet;
        this.flag = z;
    }

    /**
     * Passing the flag first gives mode 0, so b() calls collapseState. Swapping the argument order
     * therefore swaps the behaviour.
     */
    public PlayerSheetFlagSupplier(boolean z, PlayerSheet playerSheet) {
        this.mode = 0;
        this.flag = z;
        this.sheet = playerSheet;
    }

    @Override // q3.a_2
    public final Object b() {
        switch (this.mode) {
            case 0:
                return PlayerSheet.collapseState(this.sheet, this.flag);
            default:
                return PlayerSheet.hideCoverState(this.sheet, this.flag);
        }
    }
}
