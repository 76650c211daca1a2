package com.melneza.webkit.internal;

import android.app.job.JobParameters;
import android.app.job.JobService;

/**
 * The job service that BackgroundTaskScheduler schedules its jobs for; each start and stop goes
 * back to the scheduler, which finds the registered runtime that owns the job.
 */
public final class BackgroundTaskJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        return BackgroundTaskScheduler.deliver(this, params);
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return BackgroundTaskScheduler.stopped(this, params);
    }
}
