/*
 * Writes Android log messages for the analytics code: `logDebug` emits one debug line, and
 * `logThrottled` emits warnings capped per time window. Tags and fixed text pieces come from
 * slices of the shared `encoded` array, each read through a helper `decode(array, offset, length,
 * key)` call. The throttling window lives in two static fields, which are only touched while
 * holding the class lock. Both logging methods swallow runtime and linkage failures from logging,
 * but first pass them to `rethrowUnrecoverable`, which rethrows any VM error or `ThreadDeath`
 * found in the cause chain.
 */
package com.melneza.webkit.internal.analytics;

import android.util.Log;

import org.tukaani.xz.XzStringsB;
import org.tukaani.xz.check.CheckStringsA;
import org.tukaani.xz.lz.LzStringsC;
import org.tukaani.xz.simple.SimpleStringsC;

public final class AnalyticsLogger {
    private static int logCount;
    private static long windowStartNanos;
    /**
     * The decode calls read consecutive, non-overlapping slices at offsets 0, 20, 32, 40, 48, 55
     * and 67, with lengths 20, 12, 8, 8, 7, 12 and 41. Together they cover all 108 entries, so any
     * change to one slice shifts every later offset.
     */
    private static final short[] encoded = {938, 943, 947, 944, 958, 955, 928, 957, 958, 939, 956, 951, 991, 908, 912,
            906, 909, 924, 922, 962, 3065, 3011, 3026, 3040, 3023, 3008, 3021, 3032, 3029, 3016, 3010, 3026, 643, 710,
            725, 710, 717, 727, 720, 670, 958, 1005, 1002, 1023, 1002, 1003, 1005, 931, 1992, 1933, 1946, 1946, 1927,
            1946, 2005, 770, 824, 809, 795, 820, 827, 822, 803, 814, 819, 825, 809, 2332, 2392, 2389, 2397, 2395, 2386,
            2387, 2383, 2376, 2389, 2399, 2383, 2403, 2383, 2377, 2380, 2380, 2382, 2393, 2383, 2383, 2393, 2392, 2403,
            2377, 2386, 2376, 2389, 2384, 2403, 2386, 2393, 2372, 2376, 2403, 2385, 2389, 2386, 2377, 2376, 2393};

    private AnalyticsLogger() {
    }

    /**
     * The message is followed by the status code and the duration, each preceded by its own
     * decoded label. The tag and all text pieces are decoded again on every call.
     */
    static void logDebug(String message, int statusCode, int durationMs) {
        String prefix = XzStringsB.decode(encoded, 0, 20, 1023);
        try {
            Log.d(AnalyticsStrings.decode(encoded, 20, 12, 2977), prefix + message
                    + CheckStringsA.decode(encoded, 32, 8, 675) + statusCode
                    + XzStringsB.decode(encoded, 40, 8, 926) + durationMs);
        } catch (RuntimeException | LinkageError e) {
            rethrowUnrecoverable(e);
        }
    }

    public static void logThrottled(String message, Throwable throwable) {
        String separator = LzStringsC.decode(encoded, 48, 7, 2024);
        synchronized (AnalyticsLogger.class) {
            // The caller's throwable is checked before rate limiting, so a VM error or
            // `ThreadDeath` passed in is rethrown even when the window is already full.
            rethrowUnrecoverable(throwable);
            try {
                long now = System.nanoTime();
                // At most 20 warnings per minute; the 20th one gets an extra suffix.
                if (windowStartNanos == 0 || now - windowStartNanos >= 60_000_000_000L) {
                    windowStartNanos = now;
                    logCount = 0;
                }
                // The 21st and later calls in a window return silently, without logging.
                if (logCount >= 20) {
                    return;
                }
                logCount++;
                // A null throwable yields an empty type, so neither the separator nor a class name
                // is appended.
                String exceptionType = throwable == null ? "" : throwable.getClass().getName();
                String tag = CheckStringsA.decode(encoded, 55, 12, 858);
                // For example, a 100-character message keeps its first 48 characters, and the
                // exception class name is cut to at most 96.
                message = message.substring(0, Math.min(48, message.length()))
                        + (exceptionType.isEmpty() ? ""
                        : separator + exceptionType.substring(0, Math.min(96, exceptionType.length())))
                        + (logCount == 20 ? SimpleStringsC.decode(encoded, 67, 41, 2364) : "");
                Log.w(tag, message);
            } catch (RuntimeException | LinkageError e) {
                rethrowUnrecoverable(e);
            }
        }
    }

    // Walks up to 16 levels of causes and rethrows errors that must not be swallowed.
    static void rethrowUnrecoverable(Throwable throwable) {
        // The depth limit of 16 bounds long or cyclic cause chains. A direct self-cause or a
        // throwing `getCause` ends the walk early.
        Throwable current = throwable;
        for (int depth = 0; current != null && depth < 16; depth++) {
            if (current instanceof VirtualMachineError) {
                throw (VirtualMachineError) current;
            }
            if (current instanceof ThreadDeath) {
                throw (ThreadDeath) current;
            }
            Throwable cause;
            try {
                cause = current.getCause();
            } catch (RuntimeException | LinkageError e) {
                return;
            }
            if (cause == current) {
                return;
            }
            current = cause;
        }
    }
}
