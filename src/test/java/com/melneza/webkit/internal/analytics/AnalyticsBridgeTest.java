/*
 * Tests how AnalyticsBridge starts against WorkManager, and how events move from storage to
 * upload. start returns a future InitResult that says how far WorkManager setup got. An event
 * recorded into EventStore stays there until an upload answers 200. An answer with a retry delay
 * leads to a second upload, which is seen through log lines naming the event. WorkApplication
 * implements Configuration.Provider, so WorkManager can set itself up on first use.
 */
package com.melneza.webkit.internal.analytics;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContextWrapper;

import androidx.work.Configuration;

import com.melneza.webkit.EngineInfo;
import com.melneza.webkit.EngineType;
import com.melneza.webkit.KernelDeliveryConfig;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.net.URI;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = AnalyticsBridgeTest.WorkApplication.class)
public class AnalyticsBridgeTest {

    /** An app that lets WorkManager set itself up on first use. */
    public static class WorkApplication extends Application implements Configuration.Provider {
        @Override
        public Configuration getWorkManagerConfiguration() {
            return new Configuration.Builder().build();
        }
    }

    /**
     * A localhost control URL, so the retried upload has an endpoint without an outside server;
     * "app" and "stable" are passed as they stand.
     */
    private static final KernelDeliveryConfig CONFIG =
            new KernelDeliveryConfig("https://localhost/analytics", "app", "stable");

    // The only test that sets WorkManager up, so the first two answers hold in any order.
    @Test
    public void startReportsHowFarWorkManagerCouldBeSetUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The first start, with no EngineInfo, reports WORK_MANAGER_NOT_INITIALIZED; each future
        // is bounded by five seconds, so a hang fails instead of blocking.
        assertEquals(AnalyticsBridge.InitResult.WORK_MANAGER_NOT_INITIALIZED,
                AnalyticsBridge.start(app, CONFIG).get(5, TimeUnit.SECONDS));
        // A ContextWrapper around the app is not itself a Configuration.Provider, which is the
        // case this answer reports.
        assertEquals(AnalyticsBridge.InitResult.NO_CONFIGURATION_PROVIDER,
                AnalyticsScheduler.ensureWorkManagerInitialized(new ContextWrapper(app), true, true)
                        .get(5, TimeUnit.SECONDS));

        EngineInfo info = new EngineInfo(EngineType.SYSTEM, "system", "1.0", null);
        // With engine info, setup goes all the way through.
        assertEquals(AnalyticsBridge.InitResult.COMPLETED,
                AnalyticsBridge.start(app, CONFIG, info).get(5, TimeUnit.SECONDS));
        // Once set up, a start without a delivery config cancels the periodic upload.
        assertEquals(AnalyticsBridge.InitResult.COMPLETED,
                AnalyticsBridge.start(app, null).get(5, TimeUnit.SECONDS));
    }

    @Test
    public void recordedEventStaysStoredUntilAnUploadSucceeds() {
        Application app = RuntimeEnvironment.getApplication();
        AnalyticsBridge bridge = new AnalyticsBridge(app);
        // The store is opened on the same app as the bridge, so it sees the entries the tasks
        // write.
        EventStore store = new EventStore(app);
        EventStore.Batch batch = EventStore.newBatch();
        AnalyticsBridge.EventPayload event =
                new AnalyticsBridge.EventPayload("engine", new JSONObject(), System.currentTimeMillis());

        // Records the event under key "k" into the batch; stored counts only this batch's entries.
        new RecordEventTask(bridge, batch, "k", event.toJson(), event, event.name).run();
        assertEquals(1, stored(store, batch));
        // A 500 answer leaves the entry for a later try; the third UploadResult value is the retry
        // delay, 0 here.
        new UploadEventTask(bridge, event, batch, new AnalyticsUploader.UploadResult(500, null, 0L), "k").run();
        assertEquals(1, stored(store, batch));
        // A 200 answer with a JSON body removes the stored entry.
        new UploadEventTask(bridge, event, batch, new AnalyticsUploader.UploadResult(200, new JSONObject(), 0L), "k")
                .run();
        assertEquals(0, stored(store, batch));
    }

    @Test
    public void retryAfterUploadsTheEventAgainOnceTheDelayPassed() throws Exception {
        AnalyticsBridge bridge = new AnalyticsBridge(RuntimeEnvironment.getApplication());
        // The endpoint is set directly, since this bridge was never started, and the retried
        // upload needs a target.
        bridge.endpoint = URI.create(CONFIG.getControlServiceUrl());
        AnalyticsBridge.EventPayload event =
                new AnalyticsBridge.EventPayload("retried", new JSONObject(), System.currentTimeMillis());

        // A 503 with a delay of 1 schedules the upload again on another thread.
        new UploadEventTask(bridge, event, EventStore.newBatch(),
                new AnalyticsUploader.UploadResult(503, null, 1L), "k").run();
        // Each answer is logged with the event's name: the first one here, the second one after
        // the retried upload.
        long deadline = System.currentTimeMillis() + 5000;
        // Polls every 10 ms for up to five seconds, because the retry runs on another thread.
        while (answers("retried") < 2 && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        // Equality, not at least two, so an extra answer also fails the test.
        assertEquals(2, answers("retried"));
    }

    private static long stored(EventStore store, EventStore.Batch batch) {
        // Filters by batch id, so entries other tests left in the store are not counted.
        return store.entries().stream().filter(entry -> entry.batch().id.equals(batch.id)).count();
    }

    private static long answers(String name) {
        // Counts every log message that contains the name, so the unique event name keeps
        // unrelated log lines out.
        return ShadowLog.getLogs().stream().filter(log -> log.msg.contains(name)).count();
    }
}
