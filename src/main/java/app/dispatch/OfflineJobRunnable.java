/*
 * Runnable that performs one cleanup or notification step for an offline download job, picked by
 * selector, so each step can be queued separately against the same job.
 */
package app.dispatch;

import app.glide.Offline;

//离线下载状态收尾
public final class OfflineJobRunnable implements Runnable {
    public final int selector;
    public final Offline.Job job;

    public OfflineJobRunnable(Offline.Job job, int selector) {
        this.selector = selector;
        this.job = job;
    }

    @Override
    public final void run() {
        // Values 0 to 5 map to the listed steps, and any other value truncates the job. The job
        // reference is passed exactly as stored, with no null check here.
        switch (selector) {
            case 0:
                Offline.closeStreams(job);
                return;
            case 1:
                Offline.notifyRestart(job);
                return;
            case 2:
                Offline.notifyCancelled(job);
                return;
            case 3:
                Offline.notifySaved(job);
                return;
            case 4:
                Offline.removeJob(job);
                return;
            case 5:
                Offline.discardParts(job);
                return;
            default:
                Offline.truncateJob(job);
                return;
        }
    }
}
