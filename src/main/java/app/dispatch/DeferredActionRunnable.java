/*
 * Runnable holding two strings. When run, it passes them in order to Bubble.fetchArt for mode 0 or
 * to MainActivity.noteBlocked3 for any other mode.
 */
package app.dispatch;

import app.glide.Bubble;
import app.glide.MainActivity;

public final class DeferredActionRunnable implements Runnable {
    public final int mode;
    public final String first;
    public final String second;

    /**
     * The mode comes first here, then the two strings in the order the targets receive them.
     */
    public DeferredActionRunnable(int i, String str, String str2) {
        this.mode = i;
        this.first = str;
        this.second = str2;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                Bubble.fetchArt(this.first, this.second);
                return;
            default:
                MainActivity.noteBlocked3(this.first, this.second);
                return;
        }
    }
}
