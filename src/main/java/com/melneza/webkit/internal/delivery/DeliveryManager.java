/*
 * Builds a JSON description of the host app and device, keeps one record per attached engine type,
 * and sends queued reports through a DeliveryClient on one shared daemon worker thread. Callers
 * ask for work through scheduleUpdate, which sets a dirty flag and submits processQueue only when
 * no run is already pending. processQueue clears dirty first, so a request that arrives during a
 * run starts another run from its finally block. Engine records sit in a static EnumMap whose
 * monitor also guards reportedEngines. The constructor publishes the static instance that
 * buildTask needs, and DeliveryTask turns a snapshot into a request merged through DeliveryCache.
 */
package com.melneza.webkit.internal.delivery;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;

import com.melneza.webkit.EngineInfo;
import com.melneza.webkit.EngineType;
import com.melneza.webkit.KernelDeliveryConfig;
import com.melneza.webkit.ExtraKeyDecoder;
import com.melneza.webkit.internal.analytics.AnalyticsStrings;
import com.melneza.webkit.internal.analytics.AnalyticsStringsA;
import com.melneza.webkit.internal.analytics.AnalyticsLogStrings;
import com.melneza.webkit.internal.analytics.AnalyticsStringsB;
import com.melneza.webkit.internal.chromium.ChromiumStrings;
import com.melneza.webkit.internal.chromium.ChromiumKeyTable;
import com.melneza.webkit.internal.system.SystemStrings;
import com.melneza.webkit.internal.system.MessageDecoder;

import java.io.File;
import java.math.BigInteger;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.KotlinStrings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.tukaani.xz.XzStringsC;
import org.tukaani.xz.check.CheckStringsA;
import org.tukaani.xz.common.CommonStringsB;
import org.tukaani.xz.common.CommonStringsC;
import org.tukaani.xz.delta.DeltaStrings;
import org.tukaani.xz.lz.LzStringsB;
import org.tukaani.xz.lzma.LzmaStringsA;
import org.tukaani.xz.lzma.LzmaStringsB;
import org.tukaani.xz.rangecoder.RangeCoderStringsA;
import org.tukaani.xz.rangecoder.RangeCoderStringsB;
import org.tukaani.xz.rangecoder.RangeCoderStringsC;
import org.tukaani.xz.rangecoder.RangeCoderStringsD;
import org.tukaani.xz.simple.SimpleStringsA;
import org.tukaani.xz.simple.SimpleStringsB;
import org.tukaani.xz.simple.SimpleStringsC;

final class DeliveryManager {
    /**
     * Every JSON key, log text and format pattern in the outer class is decoded from a slice of
     * this array, given by offset, length and a per-slice key. Inserting or removing values shifts
     * every later slice.
     */
    private static final short[] stringTable = {2121, 2122, 2118, 2116, 2121, 991, 988, 976, 978, 991, 972, 986, 989, 960,
            967, 978, 991, 991, 978, 967, 986, 988, 989, 972, 976, 988, 989, 967, 982, 971, 967, 1166, 1176, 1167, 1163,
            1172, 1182, 1176, 1192, 1167, 1169, 1895, 1910, 1910, 1898, 1903, 1893, 1895, 1906, 1903, 1897, 1896, 1871,
            1890, 2341, 2356, 2358, 2366, 2356, 2354, 2352, 2331, 2356, 2360, 2352, 3142, 3164, 3149, 3091, 3149, 3146,
            3167, 3146, 3159, 3149, 3146, 3159, 3165, 3149, 2610, 2596, 2611, 2615, 2600, 2594, 2596, 2580, 2611, 2605,
            1995, 2010, 2010, 1990, 1987, 1993, 1995, 2014, 1987, 1989, 1988, 2019, 1998, 1070, 1087, 1085, 1077, 1087,
            1081, 1083, 1040, 1087, 1075, 1083, 2676, 2670, 2656, 2665, 2670, 2665, 2656, 2628, 2658, 2677, 2675, 2670,
            2657, 2670, 2660, 2662, 2675, 2658, 2644, 2671, 2662, 2613, 2610, 2609, 498, 505, 496, 511, 511, 500, 509,
            1955, 1957, 1971, 1956, 1951, 1970, 681, 686, 699, 686, 691, 681, 686, 691, 697, 681, 659, 692, 681, 686,
            699, 692, 697, 703, 659, 702, 1366, 1345, 1358, 1395, 1344, 1367, 1366, 1356, 1354, 1355, 2613, 2602, 2621,
            2602, 2613, 846, 863, 863, 835, 838, 844, 846, 859, 838, 832, 833, 889, 842, 861, 860, 838, 832, 833, 2439,
            2454, 2454, 2442, 2447, 2437, 2439, 2450, 2447, 2441, 2440, 2480, 2435, 2452, 2453, 2447, 2441, 2440, 2469,
            2441, 2434, 2435, 2026, 2016, 2026, 2029, 2044, 2036, 2005, 2040, 2039, 2046, 2028, 2040, 2046, 2044, 2000,
            2012, 1990, 2013, 1991, 1985, 1994, 2017, 2006, 2004, 2010, 2012, 2013, 1094, 1095, 1108, 1099, 1089, 1095,
            1135, 1101, 1094, 1095, 1102, 1910, 1910, 1910, 1910, 1826, 1858, 1858, 1826, 1899, 1899, 1832, 1883, 1832,
            1863, 1863, 1845, 1890, 1890, 1845, 1916, 1916, 1825, 1884, 1884, 1884, 1832, 1877, 1832, 2743, 2742, 2721,
            2425, 2410, 2425, 2418, 2408, 2389, 2424, 2967, 2948, 2967, 2972, 2950, 2982, 2955, 2946, 2967, 1924, 1928,
            1928, 1950, 1945, 1945, 1934, 1935, 1962, 1951, 3323, 3312, 3321, 3319, 3312, 3323, 3297, 3327, 3325, 3306,
            3319, 3304, 3327, 3306, 3323, 3322, 1000, 1022, 1000, 1000, 1010, 1012, 1013, 978, 1023, 723, 728, 721, 735,
            728, 723, 738, 719, 710, 723, 1448, 1443, 1450, 1444, 1443, 1448, 1435, 1448, 1471, 1470, 1444, 1442, 1443,
            1698, 1717, 1705, 1708, 1700, 1673, 1700, 2458, 2456, 2447, 2450, 2445, 2458, 2447, 2450, 2452, 2453, 2436,
            2456, 2458, 2443, 2447, 2446, 2441, 2462, 1941, 1928, 1939, 1949, 1939, 1940, 1947, 1942, 1975, 1951, 1934,
            1947, 1950, 1947, 1934, 1947, 2213, 2210, 2222, 2218, 2223, 2234, 928, 945, 945, 941, 936, 930, 928, 949,
            936, 942, 943, 904, 943, 946, 949, 928, 943, 930, 932, 904, 933, 2332, 2317, 2317, 2321, 2324, 2334, 2332,
            2313, 2324, 2322, 2323, 2356, 2323, 2318, 2313, 2332, 2323, 2334, 2328, 2356, 2329, 2185, 2202, 2185, 2178,
            2200, 2207, 1508, 1510, 1518, 1515, 1514, 1522, 1513, 1504, 1505, 1506, 1504, 1512, 1504, 1515, 1521, 1526,
            562, 565, 544, 565, 552, 562, 565, 552, 546, 562, 574, 558, 561, 561, 558, 563, 565, 564, 559, 552, 565,
            568, 831, 773, 788, 820, 787, 774, 787, 782, 788, 787, 782, 772, 788, 2690, 2713, 2716, 2713, 2712, 2688,
            2713, 561, 564, 571, 568, 574, 548, 574, 561, 568, 546, 568, 555, 564, 569, 568, 563, 574, 568, 546, 561,
            562, 558, 558, 1453, 1448, 1447, 1444, 1442, 1464, 1442, 1453, 1444, 1470, 1459, 1444, 1442, 1454, 1463,
            1444, 1459, 1464, 1470, 1460, 1455, 1440, 1463, 1440, 1448, 1453, 1440, 1443, 1453, 1444, 726, 711, 718,
            711, 719, 711, 726, 720, 731, 737, 717, 716, 726, 711, 730, 726, 530, 533, 512, 533, 532, 530, 2004, 1987,
            1991, 1986, 2015, 909, 924, 924, 896, 901, 911, 909, 920, 901, 899, 898, 933, 898, 927, 920, 909, 898, 911,
            905, 933, 904, 1147, 1124, 1127, 1122, 1128, 1138, 2651, 2652, 2625, 2630, 2643, 2654, 2654, 2643, 2630,
            2651, 2653, 2652, 2637, 2641, 2653, 2652, 2630, 2647, 2634, 2630, 715, 724, 727, 722, 728, 706, 708, 730,
            728, 720, 708, 712, 719, 724, 713, 730, 732, 734, 2032, 2031, 2028, 2025, 2019, 2041, 2047, 2019, 2031,
            2030, 2036, 2021, 2040, 2036, 2047, 2035, 2036, 2031, 2034, 2017, 2023, 2021};
    /**
     * Engine types whose record has already been turned into a queued report. It is guarded by the
     * engineRecords monitor and is never cleared, so each type is queued at most once per process.
     */
    private static final Set<EngineType> reportedEngines;
    /**
     * A static single-thread executor, so processQueue runs from every manager are serialized. The
     * daemon threads do not keep the process alive.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(DeliveryManager::newDaemonThread);
    /**
     * Created once when the class loads and put into every engine record, so all records from one
     * process share it.
     */
    private static final String sessionId = UUID.randomUUID().toString();
    /**
     * Holds one record per engine type, and the first registration of a type wins. Its monitor is
     * the lock for both this map and reportedEngines.
     */
    private static final EnumMap<EngineType, EngineRecord> engineRecords = new EnumMap<>(EngineType.class);
    /**
     * The most recently constructed manager. It is volatile so that buildTask on another thread
     * sees a fully assigned reference.
     */
    private static volatile DeliveryManager instance;
    private final Context context;
    /**
     * Set by scheduleUpdate and cleared when processQueue starts. If it is set again during a run,
     * the finally block schedules another run.
     */
    private final AtomicBoolean dirty;
    /**
     * The latest device info. It is replaced by applyResult and fetchResult, and processQueue
     * reads the key that selects queued reports from it.
     */
    private volatile JSONObject cachedInfo;
    private final KernelDeliveryConfig config;
    private final DeliveryCache cache;
    private final DeliveryClient client;
    /**
     * True from the moment a run is submitted until that run's finally block, so at most one run
     * waits in the executor.
     */
    private final AtomicBoolean scheduled;
    private final ExecutorService worker;

    static {
        reportedEngines = EnumSet.noneOf(EngineType.class);
    }

    /**
     * Holds a copied snapshot plus app, session and tag values, and builds request payloads from
     * them through the shared cache.
     */
    static final class DeliveryTask {
        /**
         * Keys for buildPayload, decoded by slice in the same way as the outer table.
         */
        private static final short[] stringTable = {3081, 3079, 3088, 3084, 3079, 3086, 3101, 3083, 3084, 3089, 3094, 3075,
                3086, 3086, 3101, 3089, 3095, 3073, 3073, 3079, 3079, 3078, 3079, 3078, 3234, 3237, 3256, 3263, 3242,
                3239, 3239, 3242, 3263, 3234, 3236, 3237, 3202, 3247, 2651, 2638, 2653, 2632, 2634, 2651, 2669, 2650,
                2630, 2627, 2635, 2662, 2635, 1029, 1031, 1040, 1027, 1052, 1050, 1024, 1030, 1079, 1024, 1052, 1049,
                1041, 1084, 1041, 1084, 1075, 1064, 1065, 1070, 1061, 1075, 1076, 1065, 1070, 1083, 1078, 1078, 3134,
                3113, 3132, 3104, 3117, 3119, 3113, 3105, 3113, 3106, 3128, 2658, 2661, 2680, 2687, 2666, 2663, 2663,
                2666, 2687, 2658, 2660, 2661, 2624, 2658, 2661, 2671, 2807, 2792, 2795, 2798, 2788, 2814, 2766, 2787,
                709, 722, 710, 706, 722, 708, 707, 766, 723, 2968, 2948, 2974, 2969, 2952, 2958, 2605, 2608, 2603, 2597,
                2603, 2604, 2595, 2606, 2575, 2599, 2614, 2595, 2598, 2595, 2614, 2595};
        final DeliveryCache store;
        final Runnable callback;
        final JSONObject payload;
        final String appName;
        final String sessionName;
        final String tag;

        DeliveryTask(DeliveryManager manager, JSONObject object, String app, String session, String t) throws Exception {
            // Uses the manager's cache and passes scheduleUpdate as the callback, so runCallback
            // wakes the delivery queue.
            this(manager.cache, manager::scheduleUpdate, object, app, session, t);
        }

        DeliveryTask(DeliveryCache cache, Runnable cb, JSONObject object, String app, String session, String t) throws Exception {
            store = cache;
            callback = cb;
            // A deep copy, so later changes to the caller's object do not alter this task's
            // payload.
            payload = DeliveryCache.deepCopy(object);
            this.appName = app;
            this.sessionName = session;
            this.tag = t;
        }

        /**
         * Each call starts from createMetadata, then adds a fresh random id, the action, the
         * reason or JSON null, an outcome, the app and session names, the tag and the payload
         * without its digest. The store then merges this with payload and extras, and every call
         * produces new UUIDs.
         */
        JSONObject buildPayload(String action, String reason, JSONObject extras) throws Exception {
            short[] table = stringTable;
            JSONObject request = DeliveryManager.createMetadata(MessageDecoder.decode(table, 0, 24, 3138))
                    .put(CheckStringsA.decode(table, 24, 14, 3275), UUID.randomUUID().toString())
                    .put(AnalyticsLogStrings.decode(table, 38, 13, 2607), action)
                    .put(ExtraKeyDecoder.decode(table, 51, 15, 1141), DeliveryCache.nullToJsonNull(reason));
            String outcome;
            // The outcome is one of two fixed strings, chosen only by whether a reason was given.
            if (reason == null) {
                outcome = SimpleStringsB.decode(table, 66, 13, 1146);
            } else {
                outcome = XzStringsC.decode(table, 79, 11, 3180);
            }
            request = request.put(LzmaStringsB.decode(table, 90, 16, 2571), outcome)
                    .put(AnalyticsStrings.decode(table, 106, 8, 2695), DeliveryCache.nullToJsonNull(appName))
                    .put(DeltaStrings.decode(table, 114, 9, 695), DeliveryCache.nullToJsonNull(sessionName))
                    .put(DeltaStrings.decode(table, 123, 6, 3051), tag)
                    .put(RangeCoderStringsD.decode(table, 129, 16, 2626), DeliveryCache.copyWithoutDigest(payload));
            return store.mergeJson(payload, request, extras);
        }

        void runCallback() {
            callback.run();
        }
    }

    /**
     * Order matters here. The cache must exist before collectDeviceInfo, which reads the session
     * id and token from it, and instance is assigned last, so buildTask never sees a manager
     * without cachedInfo.
     */
    DeliveryManager(Context ctx, KernelDeliveryConfig cfg, DeliveryClient client) throws Exception {
        scheduled = new AtomicBoolean();
        dirty = new AtomicBoolean();
        worker = executor;
        // Keeps the application context, which outlives any Activity context that was passed in.
        // requireNonNull throws if the application context is null.
        ctx = Objects.requireNonNull(ctx.getApplicationContext());
        context = ctx;
        config = cfg;
        this.client = client;
        DeliveryCache cache = new DeliveryCache(ctx);
        this.cache = cache;
        // The result is discarded here; collectDeviceInfo calls getSessionId again.
        cache.getSessionId();
        cachedInfo = collectDeviceInfo();
        instance = this;
    }

    /**
     * Returns null when no manager has been built, or when the given context belongs to a
     * different package. Otherwise it wraps fresh device info with no app or session name. Any
     * Exception or LinkageError is logged and gives null.
     */
    static DeliveryTask buildTask(Context context) {
        DeliveryManager mgr = instance;
        if (mgr == null) {
            return null;
        }
        if (!mgr.context.getPackageName().equals(context.getPackageName())) {
            return null;
        }
        try {
            return new DeliveryTask(mgr, mgr.collectDeviceInfo(), null, null, AnalyticsStringsA.decode(stringTable, 0, 5, 2053));
        } catch (Exception | LinkageError ex) {
            logWarning(DeliveryTextTable.decode(stringTable, 5, 26, 915));
            return null;
        }
    }

    /**
     * A null or empty string becomes JSON null; otherwise the string is cut to at most max
     * characters. For example, a 300-character version name with max 256 keeps its first 256.
     */
    private static Object truncateOrNull(String str, int max) {
        if (str == null || str.isEmpty()) {
            return JSONObject.NULL;
        }
        return str.substring(0, Math.min(max, str.length()));
    }

    /**
     * From API 28 (P) the long version code is used. Before that, the int versionCode is read as
     * unsigned, so -1 becomes 4294967295.
     */
    static String versionCodeString(PackageInfo info) {
        long code;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            code = info.getLongVersionCode();
        } else {
            code = info.versionCode & 0xffffffffL;
        }
        // A negative value can only come from getLongVersionCode.
        if (code >= 0L) {
            return Long.toString(code);
        }
        // Negative values are printed as unsigned 64-bit numbers.
        return BigInteger.valueOf(code & Long.MAX_VALUE).setBit(63).toString();
    }

    /**
     * The digest covers only three keys read from the object. object.get throws if any of them is
     * missing, so callers must have set all three.
     */
    static String computeDigest(JSONObject object) throws Exception {
        JSONObject subset = new JSONObject();
        String key = SystemStrings.decode(stringTable, 31, 10, 1277);
        subset.put(key, object.get(key));
        key = CommonStringsC.decode(stringTable, 41, 13, 1798);
        subset.put(key, object.get(key));
        key = DeliveryTextTable.decode(stringTable, 54, 11, 2389);
        subset.put(key, object.get(key));
        return DeliveryCache.digestOf(subset);
    }

    private static Thread newDaemonThread(Runnable runnable) {
        // Single-thread executor threads are created here, each with a fixed name and marked as
        // daemon.
        Thread workerThread = new Thread(runnable, AnalyticsStringsB.decode(stringTable, 65, 14, 3134));
        workerThread.setDaemon(true);
        return workerThread;
    }

    /**
     * Builds a new object on each call from config values, the signing hashes, the cache session
     * id and token, the app version name and code, the system locale tag and country, and the
     * device model. Strings are capped by truncateOrNull, and cache.wrapResult attaches the
     * digest.
     */
    private JSONObject collectDeviceInfo() throws Exception {
        SignatureVerifier verifier = SignatureVerifier.forContext(context);
        PackageManager mgr = context.getPackageManager();
        PackageInfo info = mgr.getPackageInfo(context.getPackageName(), 0);
        // Reads the system-wide configuration, not the app's own resources, so the locale reported
        // is the device's first system locale.
        Configuration cfg = Resources.getSystem().getConfiguration();
        Locale systemLocale = cfg.getLocales().get(0);
        JSONObject result = new JSONObject();
        result.put(DeliveryTextTable.decode(stringTable, 79, 10, 2625), config.getControlServiceUrl());
        result.put(CommonStringsC.decode(stringTable, 89, 13, 1962), config.getApplicationId());
        result.put(ExtraKeyDecoder.decode(stringTable, 102, 11, 1118), verifier.packageName);
        result.put(XzStringsC.decode(stringTable, 113, 24, 2567), new JSONArray(verifier.getHashes()));
        result.put(DeliveryStringTable.decode(stringTable, 137, 7, 401), config.getChannel());
        result.put(RangeCoderStringsC.decode(stringTable, 144, 6, 2006), cache.getSessionId());
        result.put(RangeCoderStringsA.decode(stringTable, 150, 20, 730), cache.getToken());
        result.put(RangeCoderStringsA.decode(stringTable, 170, 10, 1317), SimpleStringsA.decode(stringTable, 180, 5, 2564));
        result.put(SystemStrings.decode(stringTable, 185, 18, 815), truncateOrNull(info.versionName, 256));
        result.put(RangeCoderStringsC.decode(stringTable, 203, 22, 2534), versionCodeString(info));
        result.put(CommonStringsB.decode(stringTable, 225, 14, 1945), truncateOrNull(systemLocale.toLanguageTag(), 256));
        result.put(RangeCoderStringsB.decode(stringTable, 239, 13, 1971), truncateOrNull(systemLocale.getCountry(), 32));
        result.put(CheckStringsA.decode(stringTable, 252, 11, 1058), truncateOrNull(Build.MODEL, 256));
        return cache.wrapResult(computeDigest(result), result);
    }

    /**
     * Produces a random id, the given value and the current time, formatted with Locale.US in a
     * fixed time zone. A new SimpleDateFormat is made on each call because that class is not
     * thread-safe.
     */
    static JSONObject createMetadata(String s) throws Exception {
        DateFormat format = new SimpleDateFormat(AnalyticsStrings.decode(stringTable, 263, 28, 1807), Locale.US);
        format.setTimeZone(TimeZone.getTimeZone(AnalyticsLogStrings.decode(stringTable, 291, 3, 2786)));
        JSONObject result = new JSONObject();
        result.put(LzmaStringsB.decode(stringTable, 294, 7, 2332), UUID.randomUUID().toString());
        result.put(LzmaStringsB.decode(stringTable, 301, 9, 3058), s);
        result.put(LzmaStringsB.decode(stringTable, 310, 10, 2027), format.format(new Date()));
        return result;
    }

    /**
     * The failure count is written to taskFailures[0] before the null check, so the caller gets it
     * even when there is no payload. An array is used because the lambda in fetchConfig cannot assign a
     * local.
     */
    private JSONObject readDelivery(long[] taskFailures, File file) throws Exception {
        DeliveryState state = DeliveryStore.loadUnchecked(context, file);
        taskFailures[0] = state.taskFailures;
        JSONObject snapshot = state.taskState;
        if (snapshot == null) {
            return null;
        }
        // Returns a deep copy, so callers can change the result without touching the loaded state.
        return DeliveryCache.deepCopy(snapshot);
    }

    /**
     * The first registration of an engine type wins; later calls return at once, even with a
     * different config. On failure, the warning is logged and nothing is stored, so a later call
     * may register the type again.
     */
    static void register(KernelDeliveryConfig config, EngineInfo info) {
        synchronized (engineRecords) {
            if (engineRecords.containsKey(info.getEngineType())) {
                return;
            }
            try {
                JSONObject record = createMetadata(AnalyticsStrings.decode(stringTable, 320, 16, 3262))
                        .put(RangeCoderStringsD.decode(stringTable, 336, 9, 923), sessionId)
                        .put(ExtraKeyDecoder.decode(stringTable, 345, 10, 694), info.getEngineType().name())
                        .put(CommonStringsB.decode(stringTable, 355, 13, 1485),
                                DeliveryCache.nullToJsonNull(sanitizeVersion(info.getEngineVersion())));
                // A build id is recorded only for the XBS engine; every other type gets JSON null.
                Object buildId = info.getEngineType() == EngineType.XBS ? info.getBuildId() : JSONObject.NULL;
                record = record.put(XzStringsC.decode(stringTable, 368, 7, 1728), buildId);
                engineRecords.put(info.getEngineType(), new EngineRecord(config, record));
            } catch (Exception e) {
                logWarning(SimpleStringsC.decode(stringTable, 375, 18, 2523));
            }
        }
    }

    /**
     * First clears dirty and pulls task state through fetchConfig. It then queues a report for
     * each unreported engine registered with an equal config, and finally sends up to four queued
     * reports. Any failure is logged, and the finally block always runs.
     */
    private void processQueue() {
        try {
            dirty.set(false);
            fetchConfig();
            List<Map.Entry<EngineType, EngineRecord>> pending = new ArrayList<>();
            // The pending list is collected under the lock, but reports are built outside it, so
            // collectDeviceInfo never runs while engineRecords is locked.
            synchronized (engineRecords) {
                for (EngineType type : engineRecords.keySet()) {
                    if (!reportedEngines.contains(type)) {
                        EngineRecord engine = engineRecords.get(type);
                        // Engines registered under a different config are skipped and stay
                        // unreported until a manager with an equal config runs.
                        if (config.equals(engine.config)) {
                            pending.add(new AbstractMap.SimpleImmutableEntry<>(type, engine));
                        }
                    }
                }
            }
            for (Map.Entry<EngineType, EngineRecord> entry : pending) {
                JSONObject deviceInfo = collectDeviceInfo();
                JSONObject report = DeliveryCache.deepCopy(entry.getValue().record)
                        .put(ChromiumKeyTable.decode(stringTable, 393, 16, 2042), DeliveryCache.copyWithoutDigest(deviceInfo));
                cache.queueReport(deviceInfo, report);
                // A type is marked as reported only after queueReport returns. An exception before
                // that point leaves it pending for the next run.
                synchronized (engineRecords) {
                    reportedEngines.add(entry.getKey());
                }
            }
            // This key from cachedInfo decides which queued reports nextReport hands out.
            String reportKey = cachedInfo.getString(RangeCoderStringsD.decode(stringTable, 409, 6, 2243));
            // At most four queued reports are sent per run.
            for (int attempts = 0; attempts < 4; attempts++) {
                JSONObject report = cache.nextReport(reportKey);
                if (report == null) {
                    break;
                }
                DeliveryClient.Response response = client.send(report);
                // Response arrays are merged into the report only when matchesRequest holds and
                // isChanged reports a difference between the two fields. completeReport is called
                // either way, with the response status and detail.
                if (DeliveryCache.matchesRequest(report, response.body)
                        && DeliveryCache.isChanged(report.opt(RangeCoderStringsC.decode(stringTable, 415, 21, 961)),
                        response.body.opt(CheckStringsA.decode(stringTable, 436, 21, 2429)))) {
                    cache.mergeArrays(report.getJSONArray(CommonStringsB.decode(stringTable, 457, 6, 2284)),
                            response.body.optJSONArray(LzStringsB.decode(stringTable, 463, 16, 1413)), report, false);
                }
                cache.completeReport(report, response.status, response.detail);
            }
        } catch (Exception | LinkageError e) {
            logWarning(DeliveryStringTable.decode(stringTable, 479, 22, 609));
        } finally {
            // scheduled is cleared before dirty is checked, so the scheduleUpdate call below can
            // submit a new run. A request that arrived mid-run therefore triggers exactly one
            // follow-up run.
            scheduled.set(false);
            if (dirty.get()) {
                scheduleUpdate();
            }
        }
    }

    static void logWarning(String message) {
        Log.w(CheckStringsA.decode(stringTable, 501, 13, 871), message);
    }

    /**
     * A null, an empty string or one fixed placeholder, compared case-insensitively, gives null.
     * Callers turn that null into JSON null.
     */
    static String sanitizeVersion(String version) {
        if (version == null || version.isEmpty()) {
            return null;
        }
        if (DeliveryStringTable.decode(stringTable, 514, 7, 2807).equalsIgnoreCase(version)) {
            return null;
        }
        return version;
    }

    private void fetchConfig() throws Exception {
        long[] taskFailures = {0L};
        try {
            // Reads the delivery state while the installer's delivery lock is held. The lambda
            // writes the failure count into the array, because it cannot assign a local variable.
            JSONObject object = KernelInstaller.withDeliveryLock(context, file -> readDelivery(taskFailures, file));
            cache.queueTaskState(object);
            long failures = taskFailures[0];
            // A count of 0 (nothing loaded, or no failures) is not saved.
            if (failures != 0L) {
                cache.saveEntry(CheckStringsA.decode(stringTable, 521, 23, 637), Long.toString(failures));
            }
        } catch (Exception | LinkageError e) {
            logWarning(DeliveryTextTable.decode(stringTable, 544, 30, 1505));
        }
    }

    /**
     * A null result gives null, and a null request throws inside the try and also gives null. The
     * snapshot is copied before being edited, so result.snapshot stays unchanged.
     */
    DeliveryTask buildRequest(DeliveryResult result, DeliveryRequest request) {
        if (result == null) {
            return null;
        }
        try {
            JSONObject snapshot = DeliveryCache.deepCopy(result.snapshot);
            JSONObject telemetry = request.metadata.optJSONObject(AnalyticsStringsA.decode(stringTable, 574, 16, 674));
            boolean matches = DeliveryCache.isSameSnapshot(snapshot, request.metadata);
            String statusKey = SystemStrings.decode(stringTable, 590, 6, 609);
            String expectedStatus = CommonStringsB.decode(stringTable, 596, 5, 1958);
            String channel = XzStringsC.decode(stringTable, 601, 21, 1004);
            // The channel field is cleared when the snapshot differs from the request metadata, or
            // when telemetry exists and its status is not the expected value.
            if (!matches || (telemetry != null && !expectedStatus.equals(telemetry.optString(statusKey)))) {
                snapshot.put(channel, JSONObject.NULL);
            }
            // This check runs on the possibly edited snapshot. When it matches and the status is
            // the expected value, the channel value is copied from telemetry.
            if (DeliveryCache.isSameSnapshot(snapshot, request.metadata) && telemetry != null
                    && expectedStatus.equals(telemetry.optString(statusKey))) {
                try {
                    // If telemetry has no channel key, getString throws; the exception is ignored,
                    // so the field keeps the value it had before.
                    snapshot.put(channel, DeliveryCache.nullToJsonNull(telemetry.getString(channel)));
                } catch (Exception ignored) {
                    // The channel value is optional.
                }
            }
            return new DeliveryTask(this, snapshot, request.appName, request.sessionName,
                    XzStringsC.decode(stringTable, 622, 6, 1067));
        } catch (Exception e) {
            logWarning(LzmaStringsA.decode(stringTable, 628, 20, 2578));
            return null;
        }
    }

    /**
     * Schedules an update even when this engine type was already registered and register returned
     * early.
     */
    void onEngineAttached(EngineInfo info) {
        register(config, info);
        scheduleUpdate();
    }

    /**
     * Merges the result into the cache, then refreshes cachedInfo so the next run uses the new
     * report key. scheduleUpdate runs even if the merge failed.
     */
    void applyResult(DeliveryResult result, DeliveryRequest request) {
        if (result == null) {
            return;
        }
        try {
            cache.mergeState(result.snapshot, result.normalized, request.metadata);
            cachedInfo = collectDeviceInfo();
        } catch (Exception | LinkageError e) {
            logWarning(KotlinStrings.decode(stringTable, 648, 18, 667));
        }
        scheduleUpdate();
    }

    void scheduleUpdate() {
        dirty.set(true);
        if (scheduled.compareAndSet(false, true)) {
            worker.execute(this::processQueue);
        }
    }

    /**
     * Runs the same fetchConfig as the worker, but on the caller's thread. It returns the fresh
     * device info together with its normalized form, or null after logging a failure.
     */
    DeliveryResult fetchResult() {
        try {
            fetchConfig();
            JSONObject object = collectDeviceInfo();
            cachedInfo = object;
            return new DeliveryResult(object, cache.normalizeJson(object));
        } catch (Exception | LinkageError e) {
            logWarning(ChromiumStrings.decode(stringTable, 666, 22, 1952));
            return null;
        }
    }

    /**
     * Pairs the config an engine was registered under with its prebuilt record. processQueue
     * compares the config with equals before queueing the record.
     */
    private static final class EngineRecord {
        final KernelDeliveryConfig config;
        final JSONObject record;

        EngineRecord(KernelDeliveryConfig cfg, JSONObject rec) {
            config = cfg;
            record = rec;
        }
    }

    /**
     * Holds the raw device info and the cache's normalized form of it. applyResult merges both
     * into the cache, and buildRequest copies the snapshot.
     */
    static final class DeliveryResult {
        final JSONObject snapshot;
        final JSONObject normalized;

        DeliveryResult(JSONObject snap, JSONObject norm) {
            snapshot = snap;
            normalized = norm;
        }
    }
}
