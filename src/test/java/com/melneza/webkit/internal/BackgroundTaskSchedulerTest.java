/*
 * Checks that BackgroundTaskJobService refuses a job whose token no runtime owns. onStartJob
 * returns false, so no work stays running, and onStopJob returns false, so the job is not
 * rescheduled.
 */
package com.melneza.webkit.internal;

import static org.junit.Assert.assertFalse;

import android.app.job.JobParameters;
import android.os.PersistableBundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTaskSchedulerTest {

    @Test
    public void jobThatNoRuntimeOwnsReachesTheServiceAndIsRefused() {
        BackgroundTaskJobService service = Robolectric.setupService(BackgroundTaskJobService.class);
        PersistableBundle extras = new PersistableBundle();
        extras.putString("token", "t");
        // JobParameters is built through its constructor with job id 7 and extras holding only the
        // token; the remaining arguments are null, zero or false.
        JobParameters job = new JobParameters(null, null, 7, extras, null, null, 0, false, false, false,
                null, null, null);
        assertFalse(service.onStartJob(job));
        assertFalse(service.onStopJob(job));
    }
}
