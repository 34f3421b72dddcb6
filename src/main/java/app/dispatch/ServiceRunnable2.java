/*
 * Runnable that captures no data besides the mode and calls one of eighteen static, argument-free
 * methods on Bubble$screenChange$1, MainActivity, MusicCache, Offline, PlayerBridge or Store.
 * Since it carries no other state, one instance per mode can be shared and run any number of
 * times.
 */
package app.dispatch;

import app.glide.Bubble$screenChange$1;
import app.glide.MainActivity;
import app.glide.MusicCache;
import app.glide.Offline;
import app.glide.PlayerBridge;
import app.glide.Store;

public final class ServiceRunnable2 implements Runnable {
    public final int mode;

    /**
     * Only the mode is stored. Every target takes no arguments and works on state reachable
     * through its own class.
     */
    public ServiceRunnable2(int i) {
        this.mode = i;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                Bubble$screenChange$1.onScreenChanged();
                return;
            case 1:
                MainActivity.noteBlocked2();
                return;
            // Modes 2 to 4 all act on MusicCache, and only the number decides which one runs.
            // Renumbering these cases changes what existing callers do.
            case 2:
                MusicCache.trimAll();
                return;
            case 3:
                MusicCache.clearAllFiles();
                return;
            case 4:
                MusicCache.purgeFiles();
                return;
            case 5:
                Offline.clearStaleFiles();
                return;
            // Modes 6 to 16 all call PlayerBridge methods.
            case 6:
                PlayerBridge.playNext();
                return;
            case 7:
                PlayerBridge.pausePlayback();
                return;
            case 8:
                PlayerBridge.stopPlayback();
                return;
            case 9:
                PlayerBridge.seekStart();
                return;
            case 10:
                PlayerBridge.skipPrevious();
                return;
            case 11:
                PlayerBridge.toggleRepeat();
                return;
            case 12:
                PlayerBridge.clearQueue();
                return;
            case 13:
                PlayerBridge.loadQueue();
                return;
            case 14:
                PlayerBridge.refreshQueue();
                return;
            case 15:
                PlayerBridge.saveQueue();
                return;
            case 16:
                PlayerBridge.releasePlayer();
                return;
            // Mode 17 and any out-of-range value, negative or above 17, run Store.runFlushTask.
            default:
                Store.runFlushTask();
                return;
        }
    }
}
