/*
 * JobService that runs NewVideos.checkNow on a new thread so onStartJob can return at once;
 * returning true there tells the scheduler the job stays running until runJob calls jobFinished.
 */
package app.glide;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

/** 새 영상 확인을 백그라운드 작업 스레드에서 돌린다. */
public final class NewVideosJob extends JobService {

    public boolean onStartJob(JobParameters params) {
        Intrinsics.checkNotNullParameter(params, "params");
        new Thread(() -> runJob(NewVideosJob.this, params)).start();
        return true;
    }

    public boolean onStopJob(JobParameters params) {
        Intrinsics.checkNotNullParameter(params, "params");
        // Returning true asks the scheduler to reschedule; the worker thread is not interrupted
        // here.
        return true;
    }

    private static final void runJob(NewVideosJob job, final JobParameters params) {
        try {
            NewVideos videos = NewVideos.INSTANCE;
            Context context = job.getApplicationContext();
            Intrinsics.checkNotNullExpressionValue(context, "getApplicationContext(...)");
            videos.checkNow(context);
        } catch (Exception ignored) {
        }

        // Reached even when the check throws, because exceptions are swallowed above; false
        // requests no retry.
        job.jobFinished(params, false);
    }
}
