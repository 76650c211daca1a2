/*
 * Stand-in for androidx.work's WorkManager, which the registries here do not serve. Only the
 * members this project calls, in a simpler form: a unique periodic work is a Runnable repeated on
 * one daemon thread of this process (nothing survives the process), and an operation's result is
 * a CompletableFuture instead of an Operation.
 */
package androidx.work;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class WorkManager {
    private static WorkManager instance;

    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, WorkManager.class.getName());
        thread.setDaemon(true);
        return thread;
    });
    /** Touched only on the executor thread. */
    private final Map<String, ScheduledFuture<?>> uniqueWork = new HashMap<>();

    private WorkManager() {
    }

    public static synchronized boolean isInitialized() {
        return instance != null;
    }

    /**
     * Without prior initialization this sets WorkManager up on demand, which needs the application
     * to be a Configuration.Provider; otherwise it throws IllegalStateException.
     */
    public static synchronized WorkManager getInstance(Context context) {
        if (instance == null) {
            Context application = context.getApplicationContext();
            if (!(application instanceof Configuration.Provider)) {
                throw new IllegalStateException("WorkManager is not initialized and the application is no Configuration.Provider");
            }
            ((Configuration.Provider) application).getWorkManagerConfiguration();
            instance = new WorkManager();
        }
        return instance;
    }

    /** Keeps an existing work of the same name, as ExistingPeriodicWorkPolicy.KEEP does. */
    public CompletableFuture<Void> enqueueUniquePeriodicWork(String uniqueWorkName, long repeatIntervalMillis,
                                                             Runnable work) {
        return CompletableFuture.runAsync(() -> uniqueWork.computeIfAbsent(uniqueWorkName,
                name -> executor.scheduleAtFixedRate(work, repeatIntervalMillis, repeatIntervalMillis,
                        TimeUnit.MILLISECONDS)), executor);
    }

    public CompletableFuture<Void> cancelUniqueWork(String uniqueWorkName) {
        return CompletableFuture.runAsync(() -> {
            ScheduledFuture<?> work = uniqueWork.remove(uniqueWorkName);
            if (work != null) {
                work.cancel(false);
            }
        }, executor);
    }
}
