/*
 * Prepares WorkManager and then either enqueues or cancels the periodic analytics work, reporting
 * the outcome as a future `InitResult`. When WorkManager is not yet initialized and cannot be
 * reached (runtime unavailable, or the context is not a `Configuration.Provider`), an
 * already-completed future is returned. Otherwise the returned future completes when the enqueue
 * or cancel operation finishes.
 */
package com.melneza.webkit.internal.analytics;

import android.content.Context;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import java.util.concurrent.CompletableFuture;

final class AnalyticsScheduler {
    private AnalyticsScheduler() {
    }

    static CompletableFuture<AnalyticsBridge.InitResult> ensureWorkManagerInitialized(
            Context context, boolean eligible, boolean runtimeAvailable) {
        boolean preInitializedWorkManager =
                WorkManager.isInitialized();

        if (!preInitializedWorkManager && !runtimeAvailable) {
            return CompletableFuture.completedFuture(
                    AnalyticsBridge.InitResult.WORK_MANAGER_NOT_INITIALIZED);
        }

        if (!preInitializedWorkManager
                && !(context instanceof Configuration.Provider)) {
            return CompletableFuture.completedFuture(
                    AnalyticsBridge.InitResult.NO_CONFIGURATION_PROVIDER);
        }

        // This point is only reached when WorkManager was already initialized, or when the context
        // is a `Configuration.Provider` and the runtime is available.
        WorkManager workManager = WorkManager.getInstance(context);
        CompletableFuture<AnalyticsBridge.InitResult> future = new CompletableFuture<>();
        // `eligible` picks enqueueing; otherwise any existing work is cancelled. Both paths report
        // `COMPLETED` on success.
        CompletableFuture<Void> operation = eligible
                ? AnalyticsWorker.enqueuePeriodicWork(workManager)
                : AnalyticsWorker.cancelWork(workManager);
        operation.whenComplete((ignored, throwable) -> completeFuture(
                future, ignored, throwable));
        return future;
    }

    private static void completeFuture(CompletableFuture<AnalyticsBridge.InitResult> future, Void ignored,
                                       Throwable throwable) {
        // The operation's failure is passed on unchanged; the Void result carries nothing and is
        // ignored.
        if (throwable != null) {
            future.completeExceptionally(throwable);
        } else {
            future.complete(AnalyticsBridge.InitResult.COMPLETED);
        }
    }
}
