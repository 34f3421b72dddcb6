/*
 * Runnable that captures an object and a boolean and passes both either to one of two MainActivity
 * methods or to Backup.deliverResult, chosen by mode.
 */
package app.dispatch;

import app.glide.Backup;
import app.glide.MainActivity;

import q3.l_2;

public final class FlagRunnable implements Runnable {
    public final int mode;
    public final Object target;
    public final boolean flag;

    /**
     * target is untyped. Modes 0 and 1 need a MainActivity and the default needs an l_2, and this
     * is checked only by the cast when the runnable runs.
     */
    public FlagRunnable(Object obj, boolean z, int i) {
        this.mode = i;
        this.target = obj;
        this.flag = z;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                MainActivity.applyFullRotate((MainActivity) this.target, this.flag);
                return;
            case 1:
                MainActivity.reloadForTheme2((MainActivity) this.target, this.flag);
                return;
            // Mode 2 and every other value take this branch.
            default:
                Backup.deliverResult((l_2) this.target, this.flag);
                return;
        }
    }
}
