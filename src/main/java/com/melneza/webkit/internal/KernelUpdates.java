/*
 * Keeps one shared observer set, seeded with a NOT_STARTED status at revision 0, and one lazily
 * built update manager. subscribe and getStatus read through the observers, and reportStatus
 * pushes statuses into them. start first runs analytics and then the manager. The manager is
 * created by reflection on first use and is given the same observers, so its status updates reach
 * the same subscribers. Observers deliver through postToMainThread and pass listener failures to
 * logError.
 */
package com.melneza.webkit.internal;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.melneza.webkit.EngineInfo;
import com.melneza.webkit.KernelDeliveryConfig;
import com.melneza.webkit.KernelUpdateError;
import com.melneza.webkit.KernelUpdateListener;
import com.melneza.webkit.KernelUpdateStatus;
import com.melneza.webkit.KernelUpdateSubscription;
import com.melneza.webkit.internal.analytics.AnalyticsBridge;
import com.melneza.webkit.internal.analytics.AnalyticsLogger;
import com.melneza.webkit.internal.delivery.DeliveryStrings;
import com.melneza.webkit.internal.delivery.KernelUpdateManager;
import com.melneza.webkit.internal.system.SystemStrings;

import java.lang.reflect.Constructor;

import org.tukaani.xz.XzStringsB;
import org.tukaani.xz.lz.LzStringsA;
import org.tukaani.xz.lz.LzStringsC;
import org.tukaani.xz.lzma.LzmaStringsA;
import org.tukaani.xz.lzma.LzmaStringsB;
import org.tukaani.xz.rangecoder.RangeCoderStringsA;
import org.tukaani.xz.rangecoder.RangeCoderStringsB;

/**
 * Static façade over the kernel update pipeline and its status observers.
 */
public final class KernelUpdates {
    /**
     * Set only inside getManager under the class lock. If the reflective construction throws, it
     * stays null and the next start call tries again.
     */
    private static UpdateManager manager;
    /**
     * The initial snapshot has revision 0 and null or zero for every other field. The failure path
     * in start counts revisions up from whatever this holds.
     */
    private static final KernelUpdateObservers observers =
            new KernelUpdateObservers(new KernelUpdateStatus(KernelUpdateStatus.Stage.NOT_STARTED,
                    0L, null, null, null, 0L, 0L, null),
                    KernelUpdates::postToMainThread,
                    KernelUpdates::logError);

    private KernelUpdates() {
    }

    /** Subscribes to update status events. */
    public static KernelUpdateSubscription subscribe(KernelUpdateListener listener) {
        return observers.subscribe(listener);
    }

    /** Returns the latest status snapshot. */
    public static KernelUpdateStatus getStatus() {
        return observers.getStatus();
    }

    /** Starts analytics and the update pipeline using the provided configuration. */
    public static void start(Context context, KernelDeliveryConfig config) {
        // Analytics runs in its own try so that an analytics failure is only logged and the update
        // pipeline still starts.
        try {
            AnalyticsBridge.start(context, config);
        } catch (RuntimeException | LinkageError ex) {
            AnalyticsLogger.logThrottled(SystemStrings.decode(encodedStrings, 0, 25, 1270), ex);
        }
        try {
            getManager().start(context, config);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ex) {
            android.util.Log.e(XzStringsB.decode(encodedStrings, 25, 9, 1036), DeliveryStrings.decode(encodedStrings, 34, 33, 2369), ex);
            // The synthetic failure takes the current revision plus one, so a current revision of
            // 4 gives 5. It reports CHECKING_POLICY as the failing stage and NEXT_INITIALIZATION
            // as the recovery action.
            KernelUpdateStatus current = observers.getStatus();
            KernelUpdateStatus failure = new KernelUpdateStatus(
                    KernelUpdateStatus.Stage.UPDATE_FAILED,
                    current.getRevision() + 1L,
                    null,
                    null,
                    null,
                    0L,
                    0L,
                    new KernelUpdateError(KernelUpdateError.Code.INTERNAL_ERROR,
                            KernelUpdateStatus.Stage.CHECKING_POLICY,
                            KernelUpdateError.RecoveryAction.NEXT_INITIALIZATION,
                            LzmaStringsB.decode(encodedStrings, 67, 40, 1462)));
            observers.updateStatus(failure);
        }
    }


    /**
     * Unlike the two-argument start, this returns right after analytics when config is null. A
     * manager failure here is only logged as a warning, and no failure status is published. A
     * manager that keeps the interface's default method ignores this call.
     */
    public static void start(Context context, KernelDeliveryConfig config, EngineInfo info){
        try {
            AnalyticsBridge.start(context, config, info);
        } catch (RuntimeException | LinkageError ex) {
            AnalyticsLogger.logThrottled(LzStringsC.decode(encodedStrings, 107, 13, 877), ex);
        }
        if (config == null) {
            return;
        }
        try {
            getManager().start(context, config, info);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ex) {
            android.util.Log.w(RangeCoderStringsB.decode(encodedStrings, 120, 13, 3167), RangeCoderStringsA.decode(encodedStrings, 133, 25, 1635), ex);
        }
    }

    /** Publishes the given status to subscribers; on API 29 and later only from the main process. */
    public static void reportStatus(KernelUpdateStatus status) {
        // On API 29 (Q) and later, a status reported from a non-main process is dropped without
        // notice. On earlier versions every call publishes.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q) {
            boolean isMainProcess = SecurityChecks.isMainProcess();
            if (!isMainProcess) {
                return;
            }
        }
        observers.updateStatus(status);
    }


    /**
     * The null check and the creation both run under the class lock, so concurrent first calls
     * build only one instance. getConstructor finds only public constructors, so a missing one
     * throws NoSuchMethodException, which the callers catch as ReflectiveOperationException. A
     * failed cast throws ClassCastException, which the callers catch as RuntimeException.
     */
    private static UpdateManager getManager() throws ReflectiveOperationException {
        synchronized (KernelUpdates.class) {
            if (manager == null) {
                Constructor<?> constructor = KernelUpdateManager.class.getConstructor(KernelUpdateObservers.class);
                manager = (UpdateManager) constructor.newInstance(observers);
            }
            return manager;
        }
    }


    /**
     * A new Handler is made for each call. The runnable is queued on the main looper rather than
     * run inline, even when the caller is already on the main thread.
     */
    private static void postToMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * The exception is logged at error level and not rethrown, so a failing listener does not
     * propagate out through this callback.
     */
    private static void logError(RuntimeException exception) {
        Log.e(LzStringsA.decode(encodedStrings, 158, 9, 870), LzmaStringsA.decode(encodedStrings, 167, 22, 2929), exception);
    }

    /** Contract implemented by the update pipeline. */
    public interface UpdateManager {
        void start(Context context, KernelDeliveryConfig config);

        /**
         * This is a default no-op, so existing implementations only need the two-argument start.
         */
        default void start(Context context, KernelDeliveryConfig config, EngineInfo runningEngine){

        }
    }

    /**
     * The decode calls chain their second and third arguments: each second value equals the
     * previous call's second plus third (0+25=25, 25+9=34, up to 158+9=167). The array is read
     * only inside methods, so declaring it after observers does not affect initialization.
     */
    private static final short[] encodedStrings = {1205, 1209, 1208, 1200, 1215, 1201, 1187, 1188, 1207, 1186, 1215, 1209, 1208, 1193, 1187, 1208, 1207, 1184, 1207, 1215, 1210, 1207, 1204, 1210, 1203, 1108, 1134, 1151, 1095, 1129, 1150, 1122, 1129, 1120, 2324, 2351, 2336, 2339, 2349, 2340, 2401, 2357, 2350, 2401, 2354, 2357, 2336, 2355, 2357, 2401, 2356, 2353, 2341, 2336, 2357, 2340, 2401, 2338, 2350, 2351, 2357, 2355, 2350, 2349, 2349, 2340, 2355, 1507, 1496, 1495, 1492, 1498, 1491, 1430, 1474, 1497, 1430, 1477, 1474, 1495, 1476, 1474, 1430, 1501, 1491, 1476, 1496, 1491, 1498, 1430, 1475, 1478, 1490, 1495, 1474, 1491, 1430, 1493, 1497, 1496, 1474, 1476, 1497, 1498, 1498, 1491, 1476, 831, 808, 812, 809, 820, 818, 814, 812, 829, 825, 824, 831, 808, 3079, 3133, 3116, 3084, 3115, 3134, 3115, 3126, 3116, 3115, 3126, 3132, 3116, 1585, 1574, 1570, 1575, 1594, 1596, 1568, 1570, 1587, 1591, 1590, 1585, 1574, 1596, 1590, 1581, 1570, 1589, 1570, 1578, 1583, 1570, 1569, 1583, 1574, 830, 772, 789, 813, 771, 788, 776, 771, 778, 2852, 2817, 2837, 2832, 2821, 2836, 2897, 2845, 2840, 2818, 2821, 2836, 2847, 2836, 2819, 2897, 2839, 2832, 2840, 2845, 2836, 2837};

}
