package com.melneza.webkit.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.job.JobParameters;
import android.content.ComponentName;
import android.content.pm.ServiceInfo;
import android.os.PersistableBundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTaskSchedulerTest {

    @Test
    public void jobServiceIsDeclaredAsRegisterChecksIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServiceInfo info = app.getPackageManager()
                .getServiceInfo(new ComponentName(app, BackgroundTaskJobService.class), 0);
        assertTrue(info.enabled);
        assertFalse(info.exported);
        assertEquals("android.permission.BIND_JOB_SERVICE", info.permission);
        assertEquals(Application.getProcessName(), info.processName);
    }

    @Test
    public void jobThatNoRuntimeOwnsReachesTheServiceAndIsRefused() {
        BackgroundTaskJobService service = Robolectric.setupService(BackgroundTaskJobService.class);
        PersistableBundle extras = new PersistableBundle();
        extras.putString("token", "t");
        JobParameters job = new JobParameters(null, null, 7, extras, null, null, 0, false, false, false,
                null, null, null);
        assertFalse(service.onStartJob(job));
        assertFalse(service.onStopJob(job));
    }

    @Test
    public void invalidRegistrationsAndUnknownTokensAreRefused() {
        Application app = RuntimeEnvironment.getApplication();
        assertNull(BackgroundTaskScheduler.register(app, "lease", "build", null, extras -> { }));
        assertFalse(BackgroundTaskScheduler.schedule("unknown", "https://localhost", 0, 1, 0));
        assertFalse(BackgroundTaskScheduler.schedule("unknown", "https://localhost", -1, 1, 0));
    }
}
