/*
 * Runnable that passes a stored exception to one of three PlayerBridge handlers chosen by mode, so
 * the handling can be posted and run later on another thread or queue.
 */
package app.dispatch;

import app.glide.PlayerBridge;

public final class ErrorReporter implements Runnable {
    public final int mode;
    public final Exception error;

    public ErrorReporter(Exception exc, int i) {
        this.mode = i;
        this.error = exc;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                PlayerBridge.logError(this.error);
                return;
            case 1:
                PlayerBridge.showError(this.error);
                return;
            // Mode 2 and any value other than 0 or 1, including negatives, reach reportFailure.
            default:
                PlayerBridge.reportFailure(this.error);
                return;
        }
    }
}
