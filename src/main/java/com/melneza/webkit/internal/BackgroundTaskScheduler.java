/*
 * Keeps a process-wide registry of client runtimes that schedule one-shot JobScheduler jobs for
 * tasks identified by origin, generation and kind. It also routes the job service's start and stop
 * callbacks back to each runtime's wake and stop consumers. A caller first calls register to get a
 * token, then uses schedule and cancel per task, and reports the end of a delivered run through
 * finish with the run token found in the wake bundle. Runtimes, their pending tasks and their
 * active runs live in static maps guarded by one lock, and the consumers are called outside that
 * lock. The job service enters through deliver and stopped, which accept a job only when its
 * extras resolve to a live pending entry.
 */
package com.melneza.webkit.internal;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;

import com.melneza.webkit.ExtraKeyDecoder;
import com.melneza.webkit.internal.analytics.AnalyticsStrings;
import com.melneza.webkit.internal.analytics.AnalyticsStringsA;
import com.melneza.webkit.internal.analytics.AnalyticsLogStrings;
import com.melneza.webkit.internal.analytics.AnalyticsStringsB;
import com.melneza.webkit.internal.chromium.ChromiumStrings;
import com.melneza.webkit.internal.chromium.ChromiumKeyTable;
import com.melneza.webkit.internal.delivery.DeliveryStringTable;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.tukaani.xz.XzStringsB;
import org.tukaani.xz.XzStringsC;
import org.tukaani.xz.check.CheckStringsA;
import org.tukaani.xz.check.CheckStringsB;
import org.tukaani.xz.common.CommonStringsA;
import org.tukaani.xz.common.CommonStringsB;
import org.tukaani.xz.delta.DeltaStrings;
import org.tukaani.xz.index.IndexStrings;
import org.tukaani.xz.lzma.LzmaStringsB;
import org.tukaani.xz.rangecoder.RangeCoderStringsA;
import org.tukaani.xz.rangecoder.RangeCoderStringsB;
import org.tukaani.xz.simple.SimpleStringsA;
import org.tukaani.xz.simple.SimpleStringsC;

public final class BackgroundTaskScheduler {
    /**
     * Shared table from which the bundle keys, the job namespace, the required service permission
     * and the lease and build pattern are read by offset, length and a per-call number.
     */
    private static final short[] encodedData = {3057, 3069, 3071, 3004, 3050, 3056, 3041, 3004, 3045, 3063, 3056, 3065, 3067,
            3046, 3004, 3056, 3059, 3057, 3065, 3061, 3040, 3069, 3047, 3068, 3062, 2017, 2022, 2045, 2023, 2042, 2046,
            2038, 3096, 3101, 3088, 1403, 1394, 1398, 1380, 1394, 2606, 2617, 2597, 2592, 2600, 2868, 2857, 2866, 2876,
            2866, 2869, 941, 943, 932, 943, 952, 939, 958, 931, 933, 932, 2450, 2448, 2455, 2461, 1865, 1870, 1877,
            1871, 1874, 1878, 1886, 651, 654, 643, 1548, 1547, 1552, 1546, 1559, 1555, 1563, 2154, 2157, 2166, 2156,
            2161, 2165, 2173, 1005, 1000, 997, 993, 1000, 1004, 1022, 1000, 2182, 2193, 2189, 2184, 2176, 2137, 2116,
            2143, 2129, 2143, 2136, 2351, 2349, 2342, 2349, 2362, 2345, 2364, 2337, 2343, 2342, 1431, 1429, 1426, 1432,
            3280, 3274, 3238, 3281, 3306, 3238, 3313, 3259, 3238, 3250, 3237, 3284, 3238, 3286, 3312, 3258, 3239, 3257,
            3262, 3261, 3318, 2369, 2374, 2397, 2375, 2394, 2398, 2390, 2023, 2018, 2031, 1237, 1244, 1240, 1226, 1244,
            918, 897, 925, 920, 912, 605, 576, 603, 597, 603, 604, 2826, 2824, 2819, 2824, 2847, 2828, 2841, 2820, 2818,
            2819, 3287, 3285, 3282, 3288, 3186, 3197, 3191, 3169, 3196, 3194, 3191, 3133, 3171, 3190, 3169, 3198, 3194,
            3168, 3168, 3194, 3196, 3197, 3133, 3153, 3162, 3165, 3159, 3148, 3161, 3164, 3153, 3148, 3136, 3158, 3137,
            3141, 3162, 3152, 3158, 1012, 1016, 1018, 953, 1007, 1013, 996, 953, 992, 1010, 1013, 1020, 1022, 995, 953,
            1013, 1014, 1012, 1020, 1008, 997, 1016, 994, 1017, 1011, 3322, 3325, 3302};
    private static final String NAMESPACE = ChromiumKeyTable.decode(encodedData, 0, 25, 2962);
    /**
     * Guards RUNTIMES, every runtime's pending and running maps, and every Pending.running field.
     */
    private static final Object LOCK = new Object();
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * jobFinished calls are posted here so they run after the caller has released LOCK.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Registered runtimes keyed by the random token that register returns.
     */
    private static final Map<String, Runtime> RUNTIMES = new HashMap<>();
    /**
     * Cap on pending tasks per runtime; rescheduling a key that is already pending does not count
     * as a new one.
     */
    private static final int MAX_JOBS = 64;
    /**
     * The exact key set a job's extras must have; owned rejects bundles with any other number of
     * keys.
     */
    private static final String[] KEYS = {RangeCoderStringsA.decode(encodedData, 25, 7, 1939),
                                          AnalyticsStringsB.get(encodedData, 32, 3, 3186),
                                          CommonStringsB.decode(encodedData, 35, 5, 1303),
                                          RangeCoderStringsA.decode(encodedData, 40, 5, 2636),
                                          SimpleStringsA.decode(encodedData, 45, 6, 2907),
                                          CheckStringsA.decode(encodedData, 51, 10, 970),
                                          ChromiumStrings.decode(encodedData, 61, 4, 2553)
    };

    private BackgroundTaskScheduler() {

    }

    public static int getContractVersion() {
        return 1;
    }

    /**
     * Returns a fresh UUID token, or null when the device is below API 29, lease or build fails
     * the pattern, an argument is null, or the job service is not declared as required. It also
     * returns null when no JobScheduler is available or the same lease and build pair is already
     * registered.
     */
    public static String register(Context context, String lease, String build, Consumer<PersistableBundle> wake, Consumer<PersistableBundle> stop) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || !opaque(lease) || !opaque(build) || context == null || wake == null || stop == null) {
            return null;
        }
        var applicationContext = context.getApplicationContext();
        if (applicationContext == null) {
            return null;
        }
        try {
            // getServiceInfo throws NameNotFoundException when the service is not declared, which
            // ends registration with null.
            var serviceInfo = applicationContext.getPackageManager().getServiceInfo(new ComponentName(applicationContext, BackgroundTaskJobService.class), 0);
            // the job service must be enabled, not exported, guarded by the expected permission and run in this process
            if (!serviceInfo.enabled || serviceInfo.exported || !AnalyticsStrings.get(encodedData, 183, 35, 3091).equals(serviceInfo.permission) || !Application.getProcessName().equals(serviceInfo.processName)) {
                return null;
            }
        } catch (PackageManager.NameNotFoundException | RuntimeException ignore) {
            return null;
        }
        var scheduler = applicationContext.getSystemService(JobScheduler.class);
        if (scheduler == null) {
            return null;
        }
        // On API 34 and later the scheduler is narrowed to a namespace, so job ids and pending-job
        // lookups are kept apart from the app's other jobs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            scheduler = scheduler.forNamespace(DeltaStrings.decode(encodedData, 218, 25, 919));
        }
        // The duplicate check and the insertion share one lock, so two concurrent registrations of
        // the same pair cannot both succeed.
        synchronized (LOCK) {
            for (var registered : RUNTIMES.values()) {
                if (registered.lease.equals(lease) && registered.build.equals(build)) {
                    return null;
                }
            }
            var token = UUID.randomUUID().toString();
            RUNTIMES.put(token, new Runtime(token, lease, build, applicationContext, scheduler, wake, stop));
            return token;
        }
    }

    /**
     * Removes the runtime and drops its consumers, ends each active run with jobFinished(false),
     * and cancels each scheduled job that still matches. An unknown token does nothing.
     */
    public static void unregister(String token) {
        synchronized (LOCK) {
            var runtime = RUNTIMES.remove(token);
            if (runtime == null) {
                return;
            }
            runtime.wake = null;
            runtime.stop = null;
            for (var pending : runtime.pending.values()) {
                retireRun(pending);
                cancelOwned(runtime, pending);
            }
            runtime.pending.clear();
        }
    }

    /**
     * Schedules or replaces the job for one task. Returns false for an invalid task, a negative
     * delay, an unknown token, a task that is running now, a full runtime, no free job id, or a
     * refusal by the scheduler. The new job is scheduled before the old one is cancelled, so a
     * failure leaves the previous entry in place.
     */
    public static boolean schedule(String token, String origin, long generation, int kind, long delay) {
        if (!validTask(origin, generation, kind) || delay < 0) {
            return false;
        }
        synchronized (LOCK) {
            var runtime = RUNTIMES.get(token);
            if (runtime == null) {
                return false;
            }
            var key = key(origin, generation, kind);
            var pending = runtime.pending.get(key);
            // A task with a run in progress cannot be rescheduled until finish, cancel or a stop
            // detaches that run.
            if (pending != null && pending.running != null) return false;
            // With 64 tasks pending, a new key is refused, but any of those 64 may still be
            // rescheduled.
            if (pending == null && runtime.pending.size() >= MAX_JOBS) return false;
            var id = allocateId(runtime.scheduler);
            if (id < 0) return false;
            var created = new Pending(id, origin, generation, kind);
            // Each job waits at least delay milliseconds, needs some network and a battery that is
            // not low, and is not kept across reboots.
            var info = new JobInfo.Builder(id, runtime.service).setExtras(extras(runtime, created))
                                                               .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                                                               .setRequiresBatteryNotLow(true)
                                                               .setMinimumLatency(delay)
                                                               .setPersisted(false).build();
            int result;
            try {
                result = runtime.scheduler.schedule(info);
            } catch (RuntimeException e) {
                return false;
            }
            if (result != JobScheduler.RESULT_SUCCESS) return false;
            // Replacing the entry gives the task a new token, so owned rejects the old job if it
            // starts before it is cancelled.
            runtime.pending.put(key, created);
            // the replaced task's job is dropped from the scheduler
            if (pending != null) {
                cancelOwned(runtime, pending);
            }
            return true;
        }
    }

    /**
     * Removes the task, ends any active run without reschedule and cancels its job; invalid tasks
     * and unknown tokens are ignored.
     */
    public static void cancel(String token, String origin, long generation, int kind) {
        if (!validTask(origin, generation, kind)) {
            return;
        }
        synchronized (LOCK) {
            var runtime = RUNTIMES.get(token);
            if (runtime == null)
                return;
            var pending = runtime.pending.remove(key(origin, generation, kind));
            if (pending == null)
                return;
            retireRun(pending);
            cancelOwned(runtime, pending);
        }
    }

    /**
     * Completion is posted to the main looper, so finish may be called from any thread, including
     * from inside the wake consumer.
     */
    public static void finish(String token, String runToken, boolean success) {
        MAIN.post(() -> completeRun(token, runToken, success));
    }

    /**
     * Claims the matching pending task by attaching a new Running, then passes the run bundle to
     * wake outside the lock. Returns true only while that run is still attached after wake
     * returns. If wake throws, completion is posted as a success.
     */
    static boolean deliver(BackgroundTaskJobService service, JobParameters job) {
        Running run;
        Consumer<PersistableBundle> wake;
        PersistableBundle extras;
        synchronized (LOCK) {
            var owned = owned(job);
            if (owned == null || owned.running != null)
                return false;
            var runtime = RUNTIMES.get(job.getExtras().getString(CheckStringsB.decode(encodedData, 75, 7, 1662)));
            run = new Running(runtime, owned, service, job);
            owned.running = run;
            runtime.running.put(run.token, run);
            wake = runtime.wake;
            extras = runExtras(run);
        }
        try {
            wake.accept(extras);
        } catch (RuntimeException | LinkageError e) {
            finish(run.runtime.token, run.token, true);
        }
        // A cancel, unregister or stop during wake may already have detached the run, and then
        // false is returned.
        synchronized (LOCK) {
            return run.pending.running == run;
        }
    }

    /**
     * Acts only when the job's active run was delivered through the same service instance. The run
     * is detached before stop is called, so a later finish for it finds nothing and calls no
     * jobFinished. Returns true only when the same pending entry still owns the job and no new run
     * has attached.
     */
    static boolean stopped(BackgroundTaskJobService service, JobParameters job) {
        Running run;
        Consumer<PersistableBundle> stop;
        synchronized (LOCK) {
            var owned = owned(job);
            if (owned == null)
                return false;
            run = owned.running;
            if (run == null || run.service != service)
                return false;
            stop = run.runtime.stop;
            owned.running = null;
            run.runtime.running.remove(run.token);
        }
        try {
            // Exceptions from stop are ignored, since the run is already detached.
            stop.accept(runExtras(run));
        } catch (RuntimeException | LinkageError e) {
        }
        synchronized (LOCK) {
            // Looked up again because stop may have cancelled or replaced the task meanwhile.
            var owned = owned(job);
            return owned == run.pending && run.pending.running == null;
        }
    }

    /**
     * Runs on the main looper through finish. jobFinished gets success as its reschedule flag. A
     * successful run keeps its pending entry and asks the system to run the job again, while a
     * failed run removes the entry and ends the job.
     */
    static void completeRun(String token, String runToken, boolean success) {
        Running run;
        synchronized (LOCK) {
            var runtime = RUNTIMES.get(token);
            if (runtime == null) {
                return;
            }
            run = runtime.running.remove(runToken);
            if (run == null) {
                return;
            }
            var pending = run.pending;
            // A run that was already retired or replaced leaves the pending entry untouched.
            if (pending.running != run) return;
            pending.running = null;
            if (!success) {
                run.runtime.pending.remove(pending.key);
            }
        }
        // Called outside the lock, with the service and parameters that came with the delivery.
        run.service.jobFinished(run.parameters, success);
    }

    /**
     * Must be called under LOCK; detaches the active run and ends its job without reschedule once
     * the lock is released.
     */
    private static void retireRun(Pending pending) {
        var running = pending.running;
        if (running == null) {
            return;
        }
        pending.running = null;
        running.runtime.running.remove(running.token);
        MAIN.post(() -> running.service.jobFinished(running.parameters, false));
    }

    /**
     * Cancels only when the scheduler still holds a job at this id for this service with matching
     * runtime and task tokens, so an id reused by another job is left alone. Scheduler exceptions
     * are ignored.
     */
    private static void cancelOwned(Runtime runtime, Pending pending) {
        try {
            var job = runtime.scheduler.getPendingJob(pending.id);
            if (job == null || !runtime.service.equals(job.getService()) || !runtime.token.equals(job.getExtras().getString(LzmaStringsB.decode(encodedData, 65, 7, 1851))) || !pending.token.equals(job.getExtras().getString(ExtraKeyDecoder.decode(encodedData, 72, 3, 737)))) {
                return;
            }
            runtime.scheduler.cancel(pending.id);
        } catch (RuntimeException e) {
        }
    }

    // Picks a random job id that is neither pending in the scheduler nor held by a registered runtime;
    // -1 after 32 attempts or when the scheduler fails.
    private static int allocateId(JobScheduler scheduler) {
        int result;
        for (int tries = 0; tries < 32; tries++) {
            // nextInt(Integer.MAX_VALUE) never returns a negative value, so -1 stays free as the
            // failure result.
            result = RANDOM.nextInt(Integer.MAX_VALUE);
            try {
                if (scheduler.getPendingJob(result) != null) {
                    continue;
                }
                boolean conflict = false;
                // Reads every runtime's pending map, so callers must hold LOCK.
                for (var runtime : RUNTIMES.values()) {
                    for (var pending : runtime.pending.values()) {
                        if (pending.id == result) {
                            conflict = true;
                            break;
                        }
                    }

                    if (conflict) break;
                }
                if (!conflict) {
                    return result;
                }
            } catch (RuntimeException e) {
                return -1;
            }
        }
        return -1;
    }

    /**
     * Builds the job bundle with one entry per key in KEYS: both tokens, lease, build, origin,
     * generation as a long and kind as an int.
     */
    private static PersistableBundle extras(Runtime runtime, Pending pending) {
        var result = new PersistableBundle();
        result.putString(DeliveryStringTable.decode(encodedData, 82, 7, 2072), runtime.token);
        result.putString(CommonStringsA.decode(encodedData, 89, 3, 903), pending.token);
        result.putString(XzStringsB.decode(encodedData, 92, 5, 909), runtime.lease);
        result.putString(ChromiumKeyTable.decode(encodedData, 97, 5, 2276), runtime.build);
        result.putString(AnalyticsStringsA.get(encodedData, 102, 6, 2102), pending.origin);
        result.putLong(IndexStrings.decode(encodedData, 108, 10, 2376), pending.generation);
        result.putInt(AnalyticsStringsB.get(encodedData, 118, 4, 1532), pending.kind);
        return result;
    }

    /**
     * Adds the run token, which the consumers must pass back to finish; this bundle is only handed
     * to consumers, never used as job extras.
     */
    private static PersistableBundle runExtras(Running run) {
        var result = extras(run.runtime, run.pending);
        result.putString(SimpleStringsC.decode(encodedData, 243, 3, 3208), run.token);
        return result;
    }

    /**
     * Must be called under LOCK. Maps a job back to its Pending, or null unless the extras hold
     * exactly the expected keys with string, long and int values. The runtime must be live with
     * wake set and matching lease and build, the task must be valid, and the pending entry's id
     * and token must match the job. For example, a job from an earlier schedule of the same task
     * carries the old task token and resolves to null.
     */
    private static Pending owned(JobParameters job) {
        var extras = job.getExtras();
        if (extras == null || extras.keySet().size() != KEYS.length) {
            return null;
        }
        for (var key : KEYS) {
            if (!extras.containsKey(key)) {
                return null;
            }
        }
        var runtimeKey = AnalyticsLogStrings.get(encodedData, 143, 7, 2355);
        var tokenKey = RangeCoderStringsB.decode(encodedData, 150, 3, 1933);
        var leaseKey = RangeCoderStringsA.decode(encodedData, 153, 5, 1209);
        var buildKey = ChromiumStrings.decode(encodedData, 158, 5, 1012);
        var originKey = XzStringsC.decode(encodedData, 163, 6, 562);
        for (var key : new String[]{runtimeKey, tokenKey, leaseKey, buildKey, originKey}) {
            // Types are checked first so the getString, getLong and getInt reads below see the
            // expected values.
            if (!(extras.get(key) instanceof String)) {
                return null;
            }
        }
        var generationKey = ExtraKeyDecoder.decode(encodedData, 169, 10, 2925);
        if (!(extras.get(generationKey) instanceof Long)) {
            return null;
        }
        var kindKey = AnalyticsStrings.get(encodedData, 179, 4, 3260);
        if (!(extras.get(kindKey) instanceof Integer)) {
            return null;
        }
        var runtime = RUNTIMES.get(extras.getString(runtimeKey));
        if (runtime == null || runtime.wake == null || !runtime.lease.equals(extras.getString(leaseKey)) || !runtime.build.equals(extras.getString(buildKey))) {
            return null;
        }
        var origin = extras.getString(originKey);
        var generation = extras.getLong(generationKey);
        var kind = extras.getInt(kindKey);
        if (!validTask(origin, generation, kind)) {
            return null;
        }
        var pending = runtime.pending.get(key(origin, generation, kind));
        return pending != null && pending.id == job.getJobId() && pending.token.equals(extras.getString(tokenKey)) ? pending : null;
    }

    /**
     * String.matches requires the whole value to match, and null is rejected before matching.
     */
    private static boolean opaque(String value) {
        return value != null && value.matches(CommonStringsB.decode(encodedData, 122, 21, 3211));
    }

    /**
     * Requires generation at least 0, kind from 1 to 3, and an origin that is non-null, at most
     * 2048 characters and accepted by UrlNormalizer.normalize. For example, kind 0 or generation
     * -1 gives false.
     */
    private static boolean validTask(String origin, long generation, int kind) {
        if (generation < 0 || (kind < 1 || kind > 3)) {
            return false;
        }
        try {
            if (origin == null || origin.length() > 2048) {
                return false;
            }
            // Only the exception matters here; the normalized value is not kept.
            UrlNormalizer.normalize(origin);
        } catch (IllegalArgumentException ignore) {
            return false;
        }
        return true;
    }

    // Map key of a task: origin, generation and kind separated by newlines.
    private static String key(String origin, long generation, int kind) {
        return new StringBuilder().append(origin).append('\n').append(generation).append('\n').append(kind).toString();
    }

    /**
     * One registered client. pending is keyed by task key and running by run token; wake and stop
     * are mutable so unregister can drop them.
     */
    private static final class Runtime {
        final String token;
        final String lease;
        final String build;
        final JobScheduler scheduler;
        final ComponentName service;
        final Map<String, Pending> pending = new HashMap<>();
        final Map<String, Running> running = new HashMap<>();
        Consumer<PersistableBundle> wake;
        Consumer<PersistableBundle> stop;

        Runtime(String token, String lease, String build, Context context, JobScheduler scheduler, Consumer<PersistableBundle> wake, Consumer<PersistableBundle> stop) {
            this.token = token;
            this.lease = lease;
            this.build = build;
            this.service = new ComponentName(context, BackgroundTaskJobService.class);
            this.scheduler = scheduler;
            this.wake = wake;
            this.stop = stop;
        }
    }

    /**
     * One scheduled task. A new token is made on each schedule, which tells successive jobs of the
     * same key apart; running is set while a delivery is active.
     */
    private static final class Pending {
        final int id;
        final String key;
        final String origin;
        final String token;
        final long generation;
        final int kind;
        Running running;

        Pending(int id, String origin, long generation, int kind) {
            this.id = id;
            this.origin = origin;
            this.generation = generation;
            this.kind = kind;
            this.key = BackgroundTaskScheduler.key(origin, generation, kind);
            this.token = UUID.randomUUID().toString();
        }
    }

    /**
     * One delivery of a job. Its token is what the client passes to finish, and service and
     * parameters are what jobFinished needs.
     */
    static final class Running {
        final String token;
        final Pending pending;
        final Runtime runtime;
        final JobParameters parameters;
        final BackgroundTaskJobService service;

        Running(Runtime runtime, Pending pending, BackgroundTaskJobService service, JobParameters parameters) {
            this.token = UUID.randomUUID().toString();
            this.runtime = runtime;
            this.pending = pending;
            this.service = service;
            this.parameters = parameters;
        }
    }
}
