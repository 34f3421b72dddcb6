/*
 * Runnable that reports an exception for an offline job, so the report can be queued after a
 * failure together with the job and error captured at that moment.
 */
package app.dispatch;

import app.glide.Offline;

//离线下载错误回调分发
public final class OfflineErrorRunnable implements Runnable {
    public final int selector;
    public final Offline.Job job;
    public final Exception error;

    public OfflineErrorRunnable(Offline.Job job, Exception error, int selector) {
        this.selector = selector;
        this.job = job;
        this.error = error;
    }

    @Override
    public final void run() {
        // Selector 0 reports a write error; any other value reports a file error.
        switch (selector) {
            case 0:
                Offline.reportWriteError(job, error);
                return;
            default:
                Offline.reportFileError(job, error);
                return;
        }
    }
}
