/*
 * Loads a separately delivered browser kernel into the app process and serves it through the
 * EngineFactory interface. prepare() takes a process-wide claim, checks the OS level, the ABI and
 * four isolated, unexported services, then builds a delivery job, verifies the kernel's signed
 * manifest and entries, and opens the dex descriptors, retrying once after a recoverable failure.
 * initializeWithDebuggingOverride() marks the kernel as loaded and hands the dex descriptor and a
 * binder to a loaded class. It then builds the provider from the kernel's class loader and checks
 * the provider's version data against the manifest before starting it. After that, most calls
 * delegate to the provider. The first failure is recorded once, and cleanup runs on a single
 * daemon worker thread.
 */
package com.melneza.webkit.internal.delivery;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.melneza.webkit.EngineInfo;
import com.melneza.webkit.EngineType;
import com.melneza.webkit.InitializationFailure;
import com.melneza.webkit.InitializationProgress;
import com.melneza.webkit.ProxyCapabilities;
import com.melneza.webkit.ProxyTestOptions;
import com.melneza.webkit.WebView;
import com.melneza.webkit.ExtraKeyDecoder;
import com.melneza.webkit.internal.AbiSupport;
import com.melneza.webkit.internal.ArCoreInstallActivities;
import com.melneza.webkit.internal.EngineBackend;
import com.melneza.webkit.internal.EngineCookieManager;
import com.melneza.webkit.internal.EngineFactory;
import com.melneza.webkit.internal.EngineInitializationException;
import com.melneza.webkit.internal.EngineProfileStore;
import com.melneza.webkit.internal.ProxyOperationCallback;
import com.melneza.webkit.internal.ProxyOverride;
import com.melneza.webkit.internal.ProxyTestCallback;
import com.melneza.webkit.internal.ProxyTestOperation;
import com.melneza.webkit.internal.analytics.AnalyticsStrings;
import com.melneza.webkit.internal.analytics.AnalyticsStringsA;
import com.melneza.webkit.internal.analytics.AnalyticsStringsB;
import com.melneza.webkit.internal.chromium.AwEngineProvider;
import com.melneza.webkit.internal.chromium.ChromiumStrings;
import com.melneza.webkit.internal.system.SystemStrings;
import com.melneza.webkit.internal.system.MessageDecoder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import kotlin.KotlinStrings;

import org.json.JSONException;
import org.json.JSONObject;
import org.tukaani.xz.XzStringsA;
import org.tukaani.xz.XzStringsB;
import org.tukaani.xz.check.CheckStringsA;
import org.tukaani.xz.common.CommonStringsA;
import org.tukaani.xz.common.CommonStringsB;
import org.tukaani.xz.common.CommonStringsC;
import org.tukaani.xz.delta.DeltaStrings;
import org.tukaani.xz.index.IndexStrings;
import org.tukaani.xz.lz.LzStringsA;
import org.tukaani.xz.lz.LzStringsB;
import org.tukaani.xz.lz.LzStringsC;
import org.tukaani.xz.lzma.LzmaStringsA;
import org.tukaani.xz.lzma.LzmaStringsB;
import org.tukaani.xz.rangecoder.RangeCoderStringsA;
import org.tukaani.xz.rangecoder.RangeCoderStringsB;
import org.tukaani.xz.rangecoder.RangeCoderStringsC;
import org.tukaani.xz.rangecoder.RangeCoderStringsD;
import org.tukaani.xz.simple.SimpleStringsA;
import org.tukaani.xz.simple.SimpleStringsC;

/**
 * State is split into two kinds. Static fields hold claims and the loaded-kernel flag, which are
 * shared by every instance in the process. Instance fields hold one attempt's delivery job, kernel
 * and provider. The provider, kernel and job must be set by prepare and initialize before the
 * delegating methods, create or getEngineInfo are called.
 */
public final class DynamicEngineFactory implements EngineFactory {

    /**
     * Shared character table that the class's log tags, messages, thread name, reflection names
     * and JSON keys are read from. Each is read by a static decode(table, offset, length, key)
     * call on one of the helper classes, so the offsets and lengths at each call site must stay
     * matched to the table's layout.
     */
    private static final short[] encodedTable = {471, 461, 3059, 3067, 1313, 794, 800, 817, 777, 807, 816, 812, 807, 814,
            2174, 2148, 2165, 2091, 2157, 2147, 2164, 2152, 2147, 2154, 2091, 2158, 2147, 2151, 2154, 2162, 2158, 2390,
            2412, 2429, 2373, 2411, 2428, 2400, 2411, 2402, 1636, 1631, 1616, 1619, 1629, 1620, 1553, 1605, 1630, 1553,
            1618, 1629, 1630, 1602, 1620, 1553, 1604, 1631, 1620, 1609, 1620, 1618, 1604, 1605, 1620, 1621, 1553, 1626,
            1620, 1603, 1631, 1620, 1629, 1553, 1628, 1616, 1605, 1620, 1603, 1624, 1616, 1629, 1602, 1428, 1455, 1440,
            1443, 1453, 1444, 1505, 1461, 1454, 1505, 1442, 1453, 1454, 1458, 1444, 1505, 1460, 1455, 1444, 1465, 1444,
            1442, 1460, 1461, 1444, 1445, 1505, 1458, 1444, 1453, 1444, 1442, 1461, 1448, 1454, 1455, 654, 642, 640,
            707, 661, 655, 670, 707, 666, 648, 655, 646, 644, 665, 707, 644, 643, 665, 648, 671, 643, 652, 641, 707,
            649, 648, 641, 644, 667, 648, 671, 660, 707, 678, 648, 671, 643, 648, 641, 701, 671, 642, 654, 648, 670,
            670, 702, 648, 671, 667, 644, 654, 648, 440, 406, 385, 413, 406, 415, 467, 385, 406, 413, 407, 406, 385,
            406, 385, 467, 384, 406, 385, 389, 410, 400, 406, 467, 414, 390, 384, 391, 467, 401, 406, 467, 413, 412,
            413, 478, 406, 395, 387, 412, 385, 391, 406, 407, 467, 402, 413, 407, 467, 410, 384, 412, 415, 402, 391,
            406, 407, 1712, 1674, 1691, 1699, 1677, 1690, 1670, 1677, 1668, 1533, 1474, 1478, 1499, 1501, 1500, 1491,
            1502, 1426, 1498, 1495, 1491, 1502, 1478, 1498, 1426, 1473, 1489, 1498, 1495, 1494, 1479, 1502, 1499, 1500,
            1493, 1426, 1479, 1500, 1491, 1476, 1491, 1499, 1502, 1491, 1488, 1502, 1495, 2580, 2606, 2623, 2567, 2601,
            2622, 2594, 2601, 2592, 1463, 1433, 1422, 1426, 1433, 1424, 1500, 1434, 1437, 1429, 1424, 1417, 1422, 1433,
            1500, 1420, 1433, 1422, 1423, 1429, 1423, 1416, 1433, 1426, 1439, 1433, 1500, 1417, 1426, 1437, 1418, 1437,
            1429, 1424, 1437, 1438, 1424, 1433, 1816, 1826, 1843, 1803, 1829, 1842, 1838, 1829, 1836, 2813, 2758, 2761,
            2762, 2756, 2765, 2696, 2780, 2759, 2696, 2776, 2765, 2778, 2779, 2753, 2779, 2780, 2696, 2759, 2776, 2780,
            2753, 2759, 2758, 2761, 2756, 2696, 2752, 2765, 2761, 2756, 2780, 2752, 2696, 2759, 2762, 2779, 2765, 2778,
            2782, 2761, 2780, 2753, 2759, 2758, 2159, 2125, 2114, 2120, 2117, 2120, 2125, 2136, 2121, 2060, 2142, 2121,
            2114, 2120, 2121, 2142, 2121, 2142, 2060, 2127, 2142, 2125, 2143, 2116, 2121, 2120, 2060, 2126, 2121, 2122,
            2115, 2142, 2121, 2060, 2122, 2117, 2142, 2143, 2136, 2049, 2122, 2142, 2125, 2113, 2121, 2060, 2127, 2115,
            2114, 2122, 2117, 2142, 2113, 2125, 2136, 2117, 2115, 2114, 2750, 2692, 2709, 2733, 2691, 2708, 2696, 2691,
            2698, 1967, 1940, 1947, 1944, 1942, 1951, 2010, 1934, 1941, 2010, 1930, 1951, 1928, 1929, 1939, 1929, 1934,
            2010, 1937, 1951, 1928, 1940, 1951, 1942, 2010, 1948, 1947, 1939, 1942, 1935, 1928, 1951, 890, 832, 849,
            873, 839, 848, 844, 839, 846, 1011, 964, 960, 973, 897, 979, 964, 975, 965, 964, 979, 964, 979, 897, 967,
            968, 979, 978, 981, 897, 967, 979, 960, 972, 964, 897, 963, 980, 968, 973, 965, 924, 3185, 3196, 3192, 3189,
            3181, 3185, 3168, 487, 476, 467, 464, 478, 471, 402, 454, 477, 402, 450, 471, 448, 449, 475, 449, 454, 402,
            477, 450, 454, 475, 477, 476, 467, 478, 402, 468, 475, 448, 449, 454, 415, 468, 448, 467, 479, 471, 402,
            479, 467, 448, 473, 471, 448, 3029, 3067, 3052, 3056, 3067, 3058, 3006, 3053, 3050, 3071, 3052, 3050, 3051,
            3054, 3006, 3071, 3058, 3052, 3067, 3071, 3066, 3047, 3006, 3064, 3071, 3063, 3058, 3067, 3066, 3144, 3187,
            3196, 3199, 3185, 3192, 3133, 3177, 3186, 3133, 3198, 3186, 3184, 3184, 3188, 3177, 3133, 3199, 3183, 3186,
            3178, 3182, 3192, 3183, 3133, 3183, 3192, 3196, 3193, 3188, 3187, 3192, 3182, 3182, 282, 315, 312, 319, 299,
            306, 298, 1998, 2035, 2020, 2027, 2023, 2019, 2025, 1962, 2044, 2019, 2031, 2045, 1962, 2025, 2040, 2031,
            2027, 2046, 2019, 2021, 2020, 1962, 2028, 2027, 2019, 2022, 2031, 2030, 2660, 2634, 2653, 2625, 2634, 2627,
            2575, 2631, 2634, 2638, 2627, 2651, 2631, 2575, 2655, 2634, 2653, 2652, 2630, 2652, 2651, 2634, 2625, 2636,
            2634, 2575, 2633, 2638, 2630, 2627, 2634, 2635, 2580, 2575, 2653, 2634, 2652, 2651, 2638, 2653, 2651, 2575,
            2653, 2634, 2654, 2650, 2630, 2653, 2634, 2635, 3240, 3255, 3232, 3255, 3240, 443, 388, 384, 413, 411, 410,
            405, 408, 468, 437, 422, 439, 411, 390, 401, 468, 408, 413, 406, 390, 405, 390, 397, 468, 388, 413, 410,
            410, 401, 400, 457, 1668, 1672, 1673, 1665, 1678, 1664, 1682, 1685, 1666, 1711, 1672, 1684, 1683, 3099,
            3095, 3093, 3158, 3072, 3098, 3083, 3158, 3087, 3101, 3098, 3091, 3089, 3084, 3158, 3089, 3094, 3084, 3101,
            3082, 3094, 3097, 3092, 3158, 3099, 3088, 3082, 3095, 3093, 3089, 3085, 3093, 3158, 3089, 3093, 3080, 3092,
            3158, 3115, 3084, 3097, 3094, 3100, 3097, 3092, 3095, 3094, 3101, 3129, 3087, 3133, 3094, 3103, 3089, 3094,
            3101, 3112, 3082, 3095, 3086, 3089, 3100, 3101, 3082, 1555, 1560, 1551, 1560, 1591, 1560, 1549, 1552, 1551,
            1564, 1577, 1560, 1552, 1547, 1627, 1610, 1619, 1644, 1631, 1608, 1609, 1619, 1621, 1620, 552, 545, 558,
            548, 563, 552, 545, 555, 549, 521, 548, 1037, 1030, 1052, 1025, 1027, 1031, 1051, 1027, 1080, 1035, 1052,
            1053, 1031, 1025, 1024, 2311, 2316, 2326, 2315, 2313, 2317, 2321, 2313, 2343, 2315, 2313, 2313, 2317, 2320,
            2247, 2301, 2284, 2260, 2298, 2285, 2289, 2298, 2291, 3300, 3308, 3255, 3233, 3255, 3255, 3245, 3243, 3242,
            3300, 3255, 3249, 3252, 3252, 3243, 3254, 3248, 3300, 3245, 3255, 3300, 3255, 3233, 3252, 3237, 3254, 3237,
            3248, 3233, 3309, 432, 394, 388, 397, 390, 391, 451, 425, 386, 405, 386, 460, 397, 386, 407, 394, 405, 390,
            451, 403, 386, 394, 401, 394, 397, 388, 451, 398, 394, 400, 398, 386, 407, 384, 395, 1424, 1470, 1449, 1461,
            1470, 1463, 1531, 1465, 1449, 1458, 1471, 1468, 1470, 1531, 1455, 1442, 1451, 1470, 1531, 1462, 1458, 1448,
            1462, 1466, 1455, 1464, 1459, 831, 770, 789, 794, 790, 786, 792, 859, 784, 798, 777, 789, 798, 791, 859,
            786, 789, 786, 783, 786, 794, 791, 786, 769, 794, 783, 786, 788, 789, 859, 797, 794, 786, 791, 798, 799,
            2800, 2783, 2782, 2757, 2777, 2772, 2755, 2705, 2778, 2772, 2755, 2783, 2772, 2781, 2705, 2753, 2755, 2772,
            2753, 2768, 2755, 2768, 2757, 2776, 2782, 2783, 2705, 2782, 2758, 2783, 2754, 2705, 2757, 2777, 2776, 2754,
            2705, 2753, 2755, 2782, 2770, 2772, 2754, 2754, 1065, 1043, 1026, 1082, 1044, 1027, 1055, 1044, 1053, 2985,
            2962, 2973, 2974, 2960, 2969, 3036, 2952, 2963, 3036, 2975, 2960, 2963, 2959, 2969, 3036, 2953, 2962, 2953,
            2959, 2969, 2968, 3036, 2974, 2953, 2965, 2960, 2968, 3036, 2960, 2969, 2973, 2959, 2969, 2045, 2014, 2002,
            2000, 2013, 1937, 2010, 2004, 1987, 2015, 2004, 2013, 1937, 1985, 1987, 2004, 1985, 2000, 1987, 2000, 1989,
            2008, 2014, 2015, 1937, 2007, 2000, 2008, 2013, 2004, 2005, 726, 753, 745, 766, 755, 758, 763, 703, 756,
            762, 749, 753, 762, 755, 703, 754, 766, 753, 758, 761, 762, 748, 747, 703, 752, 749, 703, 763, 766, 747,
            766, 703, 751, 749, 752, 745, 762, 753, 766, 753, 764, 762, 2005, 2031, 2046, 1990, 2024, 2047, 2019, 2024,
            2017, 1136, 1099, 1092, 1095, 1097, 1088, 1029, 1105, 1098, 1029, 1094, 1097, 1098, 1110, 1088, 1029, 1104,
            1099, 1104, 1110, 1088, 1089, 1029, 1095, 1104, 1100, 1097, 1089, 1029, 1097, 1088, 1092, 1110, 1088, 1699,
            1677, 1690, 1670, 1677, 1668, 1736, 1677, 1680, 1677, 1675, 1693, 1692, 1665, 1671, 1670, 1736, 1673, 1668,
            1690, 1677, 1673, 1676, 1681, 1736, 1691, 1692, 1673, 1690, 1692, 1677, 1676, 1747, 1736, 1690, 1677, 1691,
            1692, 1673, 1690, 1692, 1736, 1690, 1677, 1689, 1693, 1665, 1690, 1677, 1676, 660, 654, 671, 748, 681, 674,
            683, 677, 674, 681, 748, 702, 681, 701, 697, 677, 702, 681, 703, 748, 653, 674, 680, 702, 675, 677, 680,
            748, 653, 668, 645, 748, 766, 757, 748, 675, 702, 748, 674, 681, 699, 681, 702};

    /**
     * Lets executor tasks throw checked exceptions. They are caught in runThrowingTask() instead of
     * escaping to the worker thread.
     */
    interface ThrowingRunnable {
        void run() throws Exception;
    }
    /**
     * Process-wide claim taken by prepare under the class lock. While it holds another instance,
     * prepare fails with INITIALIZATION_IN_PROGRESS. Only clearPendingInstance() resets it, and
     * only when the claim still belongs to the calling instance.
     */
    private static DynamicEngineFactory pendingInstance;
    /**
     * Set by commitInitialization() and never cleared in this class. Once set, prepare() on any
     * instance throws RESTART_REQUIRED.
     */
    private static DynamicEngineFactory activeInstance;
    /**
     * Set to true before any kernel code runs and never reset. From then on, prepare() refuses,
     * requiresRestartAfterFailure() and isEngineLoaded() report true, and cleanUpAfterFailure() no
     * longer releases resources.
     */
    private static volatile boolean kernelLoaded;
    /**
     * These two static references keep the kernel and delivery job that were handed to loaded code
     * reachable after the factory instance that loaded them. They are written only in
     * initializeWithDebuggingOverride().
     */
    private static SealedDexLoader loadedKernel;
    private static KernelDelivery.DeliveryJob loadedJob;
    /**
     * Single worker thread, so queued tasks run one at a time in submission order. Cleanup queued
     * by reportFailure() therefore runs after any task that was queued before it.
     */
    private final ExecutorService executor;
    /**
     * Application context taken in prepare(). It is used for the service check, delivery, the
     * resource wrapper and ArCore binding.
     */
    private Context appContext;
    /**
     * A new job is built for each try in prepare(), and the field is nulled after a failed try or
     * after releaseResources(). executeTask, runThrowingTask and handleFailureTask dereference it
     * without a null check.
     */
    private KernelDelivery.DeliveryJob deliveryJob;
    private File kernelFile;
    /**
     * Set once prepare() has opened and delivered a kernel. initializeWithDebuggingOverride() runs
     * prepare() only while this is null.
     */
    private SealedDexLoader kernel;
    /**
     * Built during initialization over appContext, the kernel and its directory. Its class loader
     * supplies the provider class, and it also serves as the install root for the version file.
     */
    private ResourceContextWrapper kernelContext;
    /**
     * Stays null until initialization gets past the type check, so every delegating method below
     * requires a successful initialize first.
     */
    private AwEngineProvider provider;
    /**
     * Makes the version-file write and deliveryJob.finish() happen at most once, even though every
     * backend from create() asks for them on its first visual.
     */
    private volatile boolean started;
    /**
     * First recorded failure, written once under this instance's lock. While it is non-null,
     * queued tasks are skipped, create() throws RESTART_REQUIRED and commitInitialization()
     * refuses.
     */
    private volatile Throwable failure;
    /**
     * Passed to KernelDelivery.initializeKernel() on every try. Only prepareForFirstActivation()
     * sets it, and nothing clears it.
     */
    private boolean firstActivation;
    /**
     * Defaults to a no-op so that accept() can be called without a null check. It is replaced by
     * prepare() and setInitializationProgress().
     */
    private Consumer<InitializationProgress.Stage> progressListener;
    /**
     * Only the worker and the default listener are set up here. Every Android-dependent step waits
     * for prepare().
     */
    public DynamicEngineFactory() {
        executor = Executors.newSingleThreadExecutor(
                DynamicEngineFactory::newDaemonThread);
        progressListener = DynamicEngineFactory::ignoreStage;
    }

    /**
     * Marking the worker as a daemon keeps it from holding the runtime open by itself. Its name is
     * read from the table.
     */
    private static Thread newDaemonThread(Runnable runnable) {
        final Thread thread;
        thread = new Thread(
                runnable, AnalyticsStrings.decode(encodedTable, 14, 17, 2054));
        thread.setDaemon(true);
        return thread;
    }
    /**
     * With a null cause, the message is returned unchanged and nothing is logged; all of prepare's
     * early refusals take this path. Otherwise the deepest cause's simple class name and message
     * are appended between table separators and cut to 512 characters. For example, a
     * 700-character detail keeps its first 512 characters, while a 40-character detail is kept
     * whole. The result is logged at error level unless the failure is KERNEL_NOT_INSTALLED.
     */
    private static EngineInitializationException createFailure(
            final InitializationFailure failure,
            String message,
            final Throwable cause) {
        if (cause == null) {
            return new EngineInitializationException(failure, message, cause);
        }
        final Throwable rootCause = findRootCause(cause);
        final String detail = rootCause.getClass().getSimpleName()
                + CommonStringsC.decode(encodedTable, 0, 2, 493) + rootCause.getMessage();
        message = message + AnalyticsStrings.decode(encodedTable, 2, 2, 3027)
                + detail.substring(0, Math.min(detail.length(), 512))
                + CommonStringsB.decode(encodedTable, 4, 1, 1288);
        if (failure != InitializationFailure.KERNEL_NOT_INSTALLED) {
            Log.e(DeliveryTextTable.decode(encodedTable, 5, 9, 834), message, cause);
        }
        return new EngineInitializationException(failure, message, cause);
    }

    /**
     * Follows getCause() for at most 8 steps and stops early when a cause points to itself. The
     * chain A→B→C yields C after two steps. A chain of twelve yields its ninth throwable, and the
     * step limit also ends longer cycles such as A→B→A.
     */
    private static Throwable findRootCause(final Throwable cause) {
        Throwable rootCause = cause;
        int depth = 0;
        while (rootCause.getCause() != null && depth < 8) {
            final Throwable next = rootCause.getCause();
            if (next == rootCause) {
                break;
            }
            rootCause = next;
            depth++;
        }
        return rootCause;
    }

    /**
     * Looks up four services whose class names are a table prefix plus the suffixes 0 to 3. Each
     * must be unexported and run in an isolated process, or a SecurityException follows, which
     * prepare() maps to KERNEL_INCOMPATIBLE. A missing service makes getServiceInfo throw
     * PackageManager.NameNotFoundException, which prepare() reports as INTERNAL_ERROR.
     */
    private static void checkServices(final Context context) throws Exception {
        for (int i = 0; i < 4; i++) {
            final ComponentName component = new ComponentName(context,
                    IndexStrings.decode(encodedTable, 119, 53, 749)
                            + i);
            final ServiceInfo service = context.getPackageManager()
                    .getServiceInfo(component, 0);
            if (service.exported) {
                throw new SecurityException(
                        SimpleStringsC.decode(encodedTable, 172,
                                57, 499));
            }
            // 服务须运行在隔离进程中
            if ((service.flags & ServiceInfo.FLAG_ISOLATED_PROCESS) == 0) {
                throw new SecurityException(SimpleStringsC.decode(encodedTable, 172, 57, 499));
            }
        }
    }

    /**
     * Default progress listener that discards every stage.
     */
    private static void ignoreStage(final InitializationProgress.Stage stage) {}

    /**
     * Only the first throwable is kept; later calls return at once, so cleanup is queued at most
     * once per instance. The lock covers only the check and the assignment, and the cleanup itself
     * runs on the worker. If submitting the cleanup throws, the error is logged and no cleanup
     * happens, but the failure stays recorded.
     */
    private void reportFailure(final Throwable throwable) {
        synchronized (this) {
            if (failure != null) {
                return;
            }
            failure = throwable;
        }
        try {
            executor.execute(() -> cleanUpAfterFailure(throwable));
        } catch (RuntimeException | LinkageError exception) {
            Log.e(SystemStrings.decode(encodedTable, 276, 9, 2636),
                    RangeCoderStringsB.decode(encodedTable, 285, 38, 1532),
                    exception);
        }
    }

    /**
     * The delivery job's own failure handling runs before resources are released.
     */
    private void cleanUpAfterFailure(final Throwable throwable) {
        try {
            // The job may already be null here, for example after prepare() closed a failed try or
            // an earlier release ran. In that case only the release step applies.
            final KernelDelivery.DeliveryJob job = deliveryJob;
            if (job != null) {
                job.handleFailure(throwable);
            }
        } catch (Exception | LinkageError exception) {
            Log.e(CheckStringsA.decode(encodedTable, 435, 9, 2790),
                    ChromiumStrings.decode(encodedTable, 444, 32, 2042),
                    exception);
        } finally {
            // Once the kernel is loaded, its descriptors and delivery job stay open, because the
            // loaded code was handed the dex descriptor and a binder over the kernel. Only an
            // unloaded kernel is released.
            if (!kernelLoaded) {
                releaseResources();
            }
        }
    }

    /**
     * Used as the renderer crash callback. It goes through handleFailure(), so it only counts as a
     * failure once the delivery job reports done.
     */
    private void failWithIllegalState() {
        handleFailure(new IllegalStateException(
                DeliveryTextTable.decode(encodedTable, 377, 58, 2092)));
    }

    /**
     * Does nothing once a failure is recorded. If submission is rejected, the exception is
     * recorded as the failure only when the delivery job is done; otherwise it is just logged.
     */
    private void executeTask(final ThrowingRunnable task) {
        if (failure != null) {
            return;
        }
        try {
            executor.execute(new ThrowingTask(this, task));
        } catch (RuntimeException | LinkageError exception) {
            // The job's done state decides the outcome. Before the job is done, a rejected
            // submission counts as a delivery-time problem and is only logged, so no cleanup is
            // triggered.
            if (deliveryJob.isDone()) {
                reportFailure(exception);
                return;
            }
            Log.e(XzStringsA.decode(encodedTable, 229, 9, 1768),
                    CommonStringsB.decode(encodedTable, 238,
                            38, 1458),
                    exception);
        }
    }

    /**
     * Entry point for queued tasks on the worker. The failure is checked again because it may have
     * been recorded between queuing and running. An exception thrown before the delivery job is
     * done is logged and dropped. Once the job is done, the exception becomes the recorded failure
     * and starts cleanup.
     */
    static void runThrowingTask(final DynamicEngineFactory factory, final ThrowingRunnable task) {
        if (factory.failure != null) {
            return;
        }
        try {
            task.run();
        } catch (Exception | LinkageError exception) {
            if (factory.deliveryJob.isDone()) {
                factory.reportFailure(exception);
                return;
            }
            Log.e(MessageDecoder.decode(encodedTable, 323, 9, 1856),
                    AnalyticsStringsB.decode(encodedTable, 332,
                            45, 2728),
                    exception);
        }
    }

    /**
     * Queuing the check puts it on the worker after tasks that were already queued, such as
     * handleCrash and verifyHealth from create().
     */
    private void handleFailure(final Throwable throwable) {
        executeTask(new FailureTask(this, throwable));
    }

    /**
     * A throwable that arrives before the delivery job is done is dropped without a log entry.
     */
    static void handleFailureTask(final DynamicEngineFactory factory, final Throwable throwable) {
        if (factory.deliveryJob.isDone()) {
            factory.reportFailure(throwable);
        }
    }

    /**
     * Runs on the worker the first time a backend shows its first visual. finish() comes before
     * started is set, so if finish() throws, started stays false and a later call tries again. It
     * then writes the kernel manifest's name as US-ASCII to a file under the install root. A
     * failed write is only logged, and started stays true.
     */
    static void scheduleReleaseTask(final DynamicEngineFactory factory) throws Exception {
        final String tag = LzmaStringsB.decode(encodedTable, 476, 9, 802);
        final String keyText = XzStringsB.decode(encodedTable, 485,
                32, 929);
        if (factory.started) {
            return;
        }
        factory.deliveryJob.finish();
        factory.started = true;
        try {
            KernelInstaller.writeAtomically(new File(
                            KernelInstaller.getInstallRoot(factory.kernelContext),
                            CommonStringsB.decode(encodedTable, 517, 7, 3097)),
                    factory.kernel.manifest.name.getBytes(StandardCharsets.US_ASCII));
            Log.i(tag, keyText + factory.kernel.manifest.name);
        } catch (Exception | LinkageError exception) {
            Log.e(tag,
                    SystemStrings.decode(encodedTable, 524,
                            45, 434),
                    exception);
        }
    }

    /**
     * Attached in create() as the first-visual callback. It only queues the work, so the caller's
     * thread does no file I/O.
     */
    private void scheduleVersionFileWrite() {
        executeTask(new ScheduleTask(this));
    }

    /**
     * Each resource is closed in its own try/finally. The field is nulled even when close()
     * throws, and the delivery job is still closed if closing the kernel failed. The pending claim is
     * dropped last.
     */
    private void releaseResources() {
        final String tag = LzmaStringsB.decode(encodedTable, 31, 9, 2318);
        try {
            if (kernel != null) {
                kernel.closeDescriptors();
            }
        } catch (IOException exception) {
            Log.e(tag,
                    LzStringsA.decode(encodedTable, 40,
                            43, 1585),
                    exception);
        } finally {
            kernel = null;
        }
        try {
            if (deliveryJob != null) {
                deliveryJob.close();
            }
        } catch (IOException exception) {
            Log.e(tag,
                    AnalyticsStringsB.decode(encodedTable, 83,
                            36, 1473),
                    exception);
        } finally {
            deliveryJob = null;
        }
        // The claim is dropped after both resources are closed, so another instance can run
        // prepare() only once nothing from this attempt is held.
        clearPendingInstance();
    }

    /**
     * The comparison and the reset happen under the class lock, so an instance never clears a
     * claim that another instance took.
     */
    private void clearPendingInstance() {
        synchronized (DynamicEngineFactory.class) {
            if (pendingInstance == this) {
                pendingInstance = null;
            }
        }
    }
    /**
     * Delegates to the provider, which must already be set by initialization.
     */
    @Override
    public void clearProxyOverride(
            final long generation,
            final ProxyOperationCallback callback) {
        provider.clearProxyOverride(generation, callback);
    }
    /**
     * Refuses if any failure was already recorded, then checks delivery job health. Only after both
     * pass does this instance become active, which blocks any further prepare() in the process.
     */
    @Override
    public void commitInitialization() throws EngineInitializationException {
        try {
            if (failure != null) {
                throw new IllegalStateException(
                        LzmaStringsA.decode(encodedTable, 569, 29, 2974));
            }
            deliveryJob.verifyHealth();
            activeInstance = this;
        } catch (Exception | LinkageError exception) {
            // Recording the failure queues cleanup and makes later create() calls refuse before
            // the wrapped failure is thrown.
            reportFailure(exception);
            throw createFailure(InitializationFailure.BROWSER_INITIALIZATION_FAILED,
                    RangeCoderStringsA.decode(encodedTable, 598, 34, 3101), exception);
        }
    }

    /**
     * Uses a fixed default profile name read from the table.
     */
    @Override
    public EngineBackend create(final WebView webView) throws EngineInitializationException {
        return create(webView, LzmaStringsB.decode(encodedTable, 632, 7, 350));
    }

    @Override
    public EngineBackend create(final WebView webView, final String profileName)
            throws EngineInitializationException {
        // Once any failure is recorded, no further backends are made. RESTART_REQUIRED is built
        // with no cause, so it is neither logged nor extended.
        if (failure != null) {
            throw createFailure(
                    InitializationFailure.RESTART_REQUIRED,
                    CheckStringsA.decode(encodedTable, 667, 50, 2607), null);
        }
        final EngineBackend backend;
        try {
            // Queued on the worker thread, so exceptions from handleCrash and verifyHealth surface
            // in runThrowingTask(), not in this catch.
            executeTask(deliveryJob::handleCrash);
            backend = provider.create(webView, profileName);
            // The renderer crash callback is attached only when the delivery job has a kernel directory.
            if (deliveryJob.hasKernelDir()) {
                backend.setRendererCrashCallback(this::failWithIllegalState);
            }
            executeTask(deliveryJob::verifyHealth);
        } catch (Exception | LinkageError exception) {
            // The exception goes through the queued handler rather than reportFailure(), so it
            // becomes the recorded failure only if the delivery job is already done.
            handleFailure(exception);
            if (exception instanceof EngineInitializationException) {
                throw (EngineInitializationException) exception;
            }
            throw createFailure(InitializationFailure.BROWSER_INITIALIZATION_FAILED,
                    LzStringsB.decode(encodedTable, 639, 28, 1930), exception);
        }
        // Attached only after every step above succeeded, so a failed create() never schedules the
        // version-file write.
        backend.setFirstVisualCallback(this::scheduleVersionFileWrite);
        return backend;
    }

    @Override
    public EngineCookieManager getCookieManager() {
        return provider.getCookieManager();
    }

    /**
     * Reports type XBS, a fixed table string, the provider's Chromium version and the manifest
     * name. It needs both kernel and provider, which means it is usable only after initialization.
     */
    @Override
    public EngineInfo getEngineInfo() {
        final SignedManifest kernelManifest = kernel.manifest;
        return new EngineInfo(
                EngineType.XBS,
                LzStringsB.decode(encodedTable, 717, 5, 3225),
                provider.getChromiumVersion(),
                kernelManifest.name);
    }

    @Override
    public EngineProfileStore getProfileStore() {
        return provider.getProfileStore();
    }

    @Override
    public ProxyCapabilities getProxyCapabilities() {
        return provider.getProxyCapabilities();
    }

    /**
     * The primitive flag is boxed, so this path always passes a non-null override.
     */
    @Override
    public void initialize(final Context context, final boolean enableDebuggingDefault)
            throws EngineInitializationException {
        initializeWithDebuggingOverride(context, enableDebuggingDefault);
    }
    /**
     * When no kernel is open yet, prepare() runs first with debugging true only for Boolean.TRUE,
     * so null counts as false. An exception from that prepare() leaves the method directly without
     * reportFailure().
     */
    @Override
    public void initializeWithDebuggingOverride(
            final Context context,
            final Boolean webContentsDebuggingEnabled)
            throws EngineInitializationException {
        final String name = XzStringsA.decode(encodedTable, 722, 31, 500);
        if (kernel == null) {
            prepare(context, Boolean.TRUE.equals(webContentsDebuggingEnabled), progressListener);
        }
        try {
            final SignedManifest manifest = kernel.manifest;
            progressListener.accept(InitializationProgress.Stage.LOADING_XBS);
            // From this point, kernelLoaded is true for the rest of the process. Any later failure
            // leaves the descriptors and job open and requires a restart.
            loadedKernel = kernel;
            loadedJob = deliveryJob;
            kernelLoaded = true;
            // The delivery job is marked failed before any kernel code runs. Nothing in this method
            // reverses that on success.
            deliveryJob.markFailed();
            // The wrapper is built only now because the class lookup below needs its class loader.
            kernelContext = ResourceContextWrapper.create(
                    appContext, kernel, kernelFile);
            // 反射调用已加载类的静态方法，传入 dex 的 fd 和 binder
            final Class<?> clazz = kernel.getLoadedClass();
            // Reflectively calls a static method, named from the table, that takes an int and an
            // IBinder. The null receiver means a static call, and it receives the raw dex
            // descriptor number and a binder over the kernel.
            clazz.getMethod(AnalyticsStringsA.decode(encodedTable, 753, 13, 1767),
                    Integer.TYPE, IBinder.class).invoke(null,
                    kernel.dexFd.getFd(), new KernelBinder(kernel));
            // The provider class, named from the table, is loaded and initialized through the
            // kernel wrapper's class loader, then built with its no-argument constructor.
            final Object chromiumEngineProvider
                    = Class.forName(LzmaStringsA.decode(encodedTable, 766, 64, 3192),
                            true, kernelContext.getClassLoader())
                    .getDeclaredConstructor().newInstance();
            // The type check uses AwEngineProvider as this class sees it. An object of an
            // unrelated type throws SecurityException, which the catch below maps to
            // KERNEL_INCOMPATIBLE.
            if (!(chromiumEngineProvider instanceof AwEngineProvider)) {
                throw new SecurityException(
                        XzStringsB.decode(encodedTable, 968, 27, 1499));
            }
            provider = (AwEngineProvider) chromiumEngineProvider;
            // The provider's API version, build id, Chromium version and Chromium commit must all
            // equal the values in the manifest's nested object. A missing key makes getJSONObject,
            // getInt or getString throw JSONException, and because that is not a SecurityException
            // the catch reports it as NATIVE_LOAD_FAILED.
            final JSONObject expected = manifest.manifest.getJSONObject(RangeCoderStringsC.decode(encodedTable, 830, 14, 1657));
            final int apiVersion = provider.getApiVersion();
            if (apiVersion != expected.getInt(
                    AnalyticsStringsA.decode(encodedTable, 844, 10, 1594))
                    || !provider.getBuildId().equals(
                    expected.getString(DeltaStrings.decode(encodedTable, 854, 11, 576)))
                    || !provider.getChromiumVersion().equals(
                    expected.getString(RangeCoderStringsD.decode(encodedTable, 865, 15, 1134)))
                    || !provider.getChromiumCommit().equals(
                    expected.getString(XzStringsA.decode(encodedTable, 880, 14, 2404)))) {
                throw new SecurityException(
                        ChromiumStrings.decode(encodedTable, 933, 35, 483));
            }
            progressListener.accept(InitializationProgress.Stage.STARTING_XBS);
            // The provider starts with the kernel wrapper rather than appContext, and it receives
            // the nullable debugging flag unchanged.
            provider.initializeWithDebuggingOverride(
                    kernelContext, webContentsDebuggingEnabled);
            final ParcelFileDescriptor optionalFd = kernel.optionalFd;
            if (optionalFd != null) {
                // The && short-circuits, so configureArCoreLibraryFd is never called unless the
                // contract version is exactly 1. The outcome is only logged, and a false result
                // does not fail initialization.
                final boolean configured = provider.getOptionalXrContractVersion() == 1
                        && provider.configureArCoreLibraryFd(optionalFd.getFd());
                Log.i(IndexStrings.decode(encodedTable, 894, 9, 2207),
                        name + configured + IndexStrings.decode(encodedTable, 903,
                                30, 3268));
            }
            // Binding uses the provider's own class loader, which is the kernel wrapper's loader
            // or a parent of it.
            ArCoreInstallActivities.bindSelectedKernel(appContext,
                    provider.getClass().getClassLoader());
        } catch (Exception | LinkageError exception) {
            // The failure is recorded first. The throwable is then mapped in this order:
            // EngineInitializationException is rethrown as is, DeliveryFailure keeps its own
            // failure code, SecurityException becomes KERNEL_INCOMPATIBLE, and anything else
            // becomes NATIVE_LOAD_FAILED.
            reportFailure(exception);
            if (exception instanceof EngineInitializationException) {
                throw (EngineInitializationException) exception;
            }
            if (exception instanceof DeliveryFailure) {
                final DeliveryFailure delivery = (DeliveryFailure) exception;
                throw createFailure(delivery.failure, exception.getMessage(), exception);
            }
            if (exception instanceof SecurityException) {
                throw createFailure(InitializationFailure.KERNEL_INCOMPATIBLE,
                        exception.getMessage(), exception);
            }
            throw createFailure(InitializationFailure.NATIVE_LOAD_FAILED,
                    CommonStringsA.decode(encodedTable, 995,
                            36, 891), exception);
        }
    }
    /**
     * Delegates to the provider, which must already be set by initialization.
     */
    @Override
    public boolean isProxyTestSupported() {
        return provider.isProxyTestSupported();
    }

    /**
     * 1. 检测 sdk
     * 2. 检测 abi
     * 3. 创建 deliveryJob
     * 4. 校验并打开本地内核，可恢复的失败重试一次
     */
    @Override
    public void prepare(final Context context,
                        final boolean webContentsDebuggingEnabled,
                        final Consumer<InitializationProgress.Stage> progressListener)
            throws EngineInitializationException {
        // The listener is stored before any check, so it stays installed even if prepare() fails.
        this.progressListener = progressListener;
        // Android 10 (API 29) is the minimum.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            throw createFailure(InitializationFailure.UNSUPPORTED_ANDROID_VERSION,
                    LzmaStringsB.decode(encodedTable, 1284, 43, 716), null);
        }
        if (!AbiSupport.isSupported()) {
            throw createFailure(InitializationFailure.UNSUPPORTED_ABI,
                    AbiSupport.getUnsupportedMessage(), null);
        }

        // The class lock makes the three refusals and the new claim one atomic step across
        // instances.
        synchronized (DynamicEngineFactory.class) {
            // 单例，或被替换过
            if (activeInstance != null) {
                throw createFailure(InitializationFailure.RESTART_REQUIRED,
                        LzmaStringsA.decode(encodedTable, 1234, 50, 1768),
                        null);
            }
            if (kernelLoaded) {
                throw createFailure(InitializationFailure.RESTART_REQUIRED,
                        LzmaStringsA.decode(encodedTable, 1234, 50, 1768), null);
            }
            // Calling prepare() again on the same instance passes this check, because the claim is
            // already its own.
            if (pendingInstance != null && pendingInstance != this) {
                throw createFailure(InitializationFailure.INITIALIZATION_IN_PROGRESS,
                        KotlinStrings.decode(encodedTable, 1031, 44, 2737), null);
            }
            pendingInstance = this;
        }

        progressListener.accept(InitializationProgress.Stage.CHECKING_LOCAL_KERNEL);
        try {
            try {
                appContext = context.getApplicationContext();
                checkServices(appContext);
                // attempt only advances in the catch, and success breaks out. That allows at most
                // two tries, and each try gets a fresh delivery job.
                for (int attempt = 0; attempt < 2; ) {
                    // Each try gets a fresh job from KernelDelivery, and its kernel directory
                    // becomes the file root for the steps below.
                    deliveryJob = KernelDelivery.initializeKernel(appContext, firstActivation);
                    kernelFile = deliveryJob.kernelDir;
                    try {
                        progressListener.accept(InitializationProgress.Stage.VERIFYING_LOCAL_KERNEL);
                        // The order matters. The manifest is read first, then the directory
                        // entries are checked against it, then the job is prepared. Only after
                        // that are the dex descriptors opened from the job's dex file and the
                        // kernel delivered, so no descriptor is opened for an unverified
                        // directory.
                        final SignedManifest manifest = KernelInstaller.readManifest(kernelFile);
                        KernelInstaller.verifyEntries(kernelFile, manifest);
                        deliveryJob.prepare(manifest);
                        kernel = SealedDexLoader.openFromFiles(
                                kernelFile, manifest, deliveryJob.dexFile);
                        deliveryJob.deliver(manifest);
                        break;
                    } catch (Exception | LinkageError exception) {
                        // A kernel opened on this try is closed before the delivery job handles the
                        // failure, so a retry starts with no descriptors held.
                        final SealedDexLoader failedKernel = kernel;
                        if (failedKernel != null) {
                            kernel = null;
                            SealedDexLoader.closeAllQuietly(exception, failedKernel::closeDescriptors);
                        }
                        // Whatever the outcome, the delivery job is closed and cleared. A retry
                        // builds a new one.
                        final boolean recovered = deliveryJob.handleFailure(exception);
                        deliveryJob.close();
                        deliveryJob = null;
                        // 仅首次失败且可恢复时重试
                        if (!recovered || attempt != 0) {
                            throw exception;
                        }
                        attempt++;
                    }
                }
            } catch (SignedManifest.PlatformException exception) {
                throw createFailure(exception.failure, exception.getMessage(), null);
            } catch (DeliveryFailure exception) {
                throw createFailure(exception.failure, exception.getMessage(), exception);
            } catch (IOException exception) {
                throw createFailure(InitializationFailure.MISSING_ARTIFACT,
                        exception.getMessage(), exception);
            } catch (SecurityException exception) {
                throw createFailure(InitializationFailure.KERNEL_INCOMPATIBLE,
                        exception.getMessage(), exception);
            } catch (JSONException exception) {
                throw createFailure(InitializationFailure.KERNEL_INCOMPATIBLE,
                        ExtraKeyDecoder.decode(encodedTable, 1149, 42, 671),
                        exception);
            } catch (Exception | LinkageError exception) {
                throw createFailure(InitializationFailure.INTERNAL_ERROR,
                        AnalyticsStrings.decode(encodedTable, 1118, 31, 1969), exception);
            }
        } catch (Throwable throwable) {
            // The job is closed and the claim is dropped only when no kernel is held. If closing
            // the job throws, the error is logged, the field keeps the job and the claim is still
            // dropped.
            if (kernel == null) {
                if (deliveryJob != null) {
                    try {
                        deliveryJob.close();
                        deliveryJob = null;
                    } catch (IOException e) {
                        Log.e(LzStringsC.decode(encodedTable, 1191, 9, 1933),
                                SimpleStringsA.decode(encodedTable, 1200, 34, 1061), e);
                    }
                }
                clearPendingInstance();
            }
            throw throwable;
        }
        if (kernel == null) {
            if (deliveryJob != null) {
                try {
                    deliveryJob.close();
                    deliveryJob = null;
                } catch (IOException e) {
                    Log.e(RangeCoderStringsD.decode(encodedTable, 1075, 9, 1137),
                            LzmaStringsB.decode(encodedTable, 1084, 34, 3068), e);
                }
            }
            clearPendingInstance();
        }
    }

    /**
     * The flag is set before prepare() and never cleared, so both tries inside prepare() and any
     * later prepare() call on this instance pass true.
     */
    @Override
    public void prepareForFirstActivation(final Context context,
                                          final boolean webContentsDebuggingEnabled,
                                          final Consumer<InitializationProgress.Stage> progressListener)
            throws EngineInitializationException {
        firstActivation = true;
        prepare(context, webContentsDebuggingEnabled, progressListener);
    }

    /**
     * Reads the static flag, so it reports true once any instance in the process has started
     * loading a kernel.
     */
    @Override
    public boolean requiresRestartAfterFailure() {
        return kernelLoaded;
    }

    /**
     * The listener must not be null, because accept() is called on it without a check. A later
     * prepare() replaces it with its own argument.
     */
    @Override
    public void setInitializationProgress(
            final Consumer<InitializationProgress.Stage> listener) {
        progressListener = listener;
    }

    /**
     * This and the proxy, debugging and proxy-test methods below delegate to the provider without
     * any checks of their own.
     */
    @Override
    public void beginProfileProxyTransition(final long generation) {
        provider.beginProfileProxyTransition(generation);
    }

    @Override
    public void setProxyOverride(
            final ProxyOverride override,
            final long generation,
            final ProxyOperationCallback callback) {
        provider.setProxyOverride(override, generation, callback);
    }

    @Override
    public void setWebContentsDebuggingEnabled(final boolean enabled) {
        provider.setWebContentsDebuggingEnabled(enabled);
    }

    @Override
    public ProxyTestOperation testProxy(
            final ProxyOverride override,
            final ProxyTestOptions options,
            final ProxyTestCallback callback) {
        return provider.testProxy(override, options, callback);
    }

    /**
     * Static view of the process-wide loaded flag that can be read without an instance.
     */
    static boolean isEngineLoaded() {
        return kernelLoaded;
    }

}
