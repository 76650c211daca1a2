package com.melneza.webkit.internal.analytics;

import androidx.work.WorkManager;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * The periodic upload of the events the store still holds, kept as one unique work in
 * WorkManager.
 */
final class AnalyticsWorker {
    private static final String WORK_NAME = AnalyticsWorker.class.getName();
    private static final long REPEAT_INTERVAL_MILLIS = TimeUnit.HOURS.toMillis(1);

    private AnalyticsWorker() {
    }

    /** An already enqueued work is kept with its schedule. */
    static CompletableFuture<Void> enqueuePeriodicWork(WorkManager workManager) {
        return workManager.enqueueUniquePeriodicWork(WORK_NAME, REPEAT_INTERVAL_MILLIS,
                AnalyticsBridge::uploadPending);
    }

    static CompletableFuture<Void> cancelWork(WorkManager workManager) {
        return workManager.cancelUniqueWork(WORK_NAME);
    }
}
