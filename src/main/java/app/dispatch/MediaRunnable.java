/*
 * Runnable carrying one string and passing it to one of seven static methods on MusicCache,
 * NewVideos or PlayerBridge. The same field serves every target, so its meaning depends on the
 * mode.
 */
package app.dispatch;

import app.glide.MusicCache;
import app.glide.NewVideos;
import app.glide.PlayerBridge;

public final class MediaRunnable implements Runnable {
    public final int mode;
    public final String value;

    /**
     * Here the mode follows the string, the reverse of DeferredActionRunnable's argument order.
     */
    public MediaRunnable(String str, int i) {
        this.mode = i;
        this.value = str;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Modes 0 to 2 reach MusicCache and mode 3 reaches NewVideos. Modes 4 to 6, and any higher
        // or negative value, reach PlayerBridge.
        switch (this.mode) {
            case 0:
                MusicCache.toast(this.value);
                return;
            case 1:
                MusicCache.finishRecv(this.value);
                return;
            case 2:
                MusicCache.markPlayed(this.value);
                return;
            case 3:
                NewVideos.markSeen(this.value);
                return;
            case 4:
                PlayerBridge.cancelTrack(this.value);
                return;
            case 5:
                PlayerBridge.removeTrack(this.value);
                return;
            default:
                PlayerBridge.openTrack(this.value);
                return;
        }
    }
}
