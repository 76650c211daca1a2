/*
 * Starts one process-wide web engine and hands out views, cookies, profiles and proxy access once
 * it is READY. The engine is either the XBS engine built by xbsFactories (ChromiumEngineFactory by
 * default) or the system engine. A synchronous start runs prepare, engine start, commit and
 * publish on the main thread. An asynchronous start runs prepare on a single daemon worker, starts
 * the engine on the main thread, commits on the worker and publishes on the main thread. All
 * static state is guarded by LOCK, and InitializationManager sessions let a superseded Attempt
 * quietly stop. In AUTO mode a failing XBS engine falls back to the system engine, and view
 * creation can also fall back later.
 */
package com.melneza.webkit;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.melneza.webkit.internal.EngineCookieManager;
import com.melneza.webkit.internal.EngineFactory;
import com.melneza.webkit.internal.EngineInitializationException;
import com.melneza.webkit.internal.EngineProfileStore;
import com.melneza.webkit.internal.EngineRouter;
import com.melneza.webkit.internal.InitializationManager;
import com.melneza.webkit.internal.KernelUpdates;
import com.melneza.webkit.internal.BundleJsonHolder;
import com.melneza.webkit.internal.WebViewInitializer;
import com.melneza.webkit.internal.analytics.AnalyticsStrings;
import com.melneza.webkit.internal.chromium.ChromiumEngineFactory;
import com.melneza.webkit.internal.delivery.DeliveryStringTable;
import com.melneza.webkit.internal.system.MessageDecoder;
import com.melneza.webkit.internal.system.SystemEngineFactory;
import com.melneza.webkit.internal.system.SystemStrings;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import kotlin.KotlinStrings;

import org.tukaani.xz.XzStringsB;
import org.tukaani.xz.XzStringsC;
import org.tukaani.xz.check.CheckStringsA;
import org.tukaani.xz.check.CheckStringsB;
import org.tukaani.xz.common.CommonStringsB;
import org.tukaani.xz.common.CommonStringsC;
import org.tukaani.xz.lz.LzStringsA;
import org.tukaani.xz.lz.LzStringsB;
import org.tukaani.xz.lz.LzStringsC;
import org.tukaani.xz.rangecoder.RangeCoderStringsA;
import org.tukaani.xz.rangecoder.RangeCoderStringsC;
import org.tukaani.xz.rangecoder.RangeCoderStringsD;
import org.tukaani.xz.simple.SimpleStringsA;

/**
 * Static-only entry point; the private constructor blocks instances.
 */
public final class XbsRuntime {
    /**
     * Text table read through the various decode helpers, each call giving a start offset, a
     * length and a key, so every offset below must stay in step with this array.
     */
    private static final short[] encodedStrings = {2690, 2688, 2701, 2701, 2691, 2688, 2690, 2698, 1178, 1208, 1199, 1202, 1197,
            1210, 1199, 1202, 1204, 1205, 1275, 1193, 1214, 1194, 1198, 1202, 1193, 1214, 1192, 1275, 1210, 1205, 1275,
            1202, 1205, 1202, 1199, 1202, 1210, 1207, 1202, 1185, 1214, 1215, 1271, 1275, 1204, 1195, 1199, 1214, 1215,
            1270, 1202, 1205, 1275, 1167, 1171, 1170, 1173, 1275, 1193, 1198, 1205, 1199, 1202, 1206, 1214, 1875, 1865,
            1880, 1803, 1916, 1870, 1865, 1917, 1858, 1870, 1884, 1803, 1898, 1915, 1890, 1880, 1803, 1862, 1886, 1880,
            1887, 1803, 1865, 1870, 1803, 1864, 1866, 1863, 1863, 1870, 1871, 1803, 1860, 1861, 1803, 1887, 1859, 1870,
            1803, 1862, 1866, 1858, 1861, 1803, 1887, 1859, 1881, 1870, 1866, 1871, 2830, 2860, 2849, 2849, 2925, 2837,
            2863, 2878, 2847, 2872, 2851, 2873, 2852, 2848, 2856, 2915, 2852, 2851, 2852, 2873, 2852, 2860, 2849, 2852,
            2871, 2856, 2925, 2850, 2879, 2925, 2862, 2879, 2856, 2860, 2873, 2856, 2925, 2860, 2851, 2925, 2869, 2863,
            2878, 2925, 2842, 2856, 2863, 2843, 2852, 2856, 2874, 2925, 2863, 2856, 2859, 2850, 2879, 2856, 2925, 2872,
            2878, 2852, 2851, 2858, 2925, 2830, 2850, 2850, 2854, 2852, 2856, 2816, 2860, 2851, 2860, 2858, 2856, 2879,
            2910, 2884, 2901, 2854, 2928, 2927, 2915, 2929, 2854, 2917, 2932, 2915, 2919, 2930, 2927, 2921, 2920, 2854,
            2912, 2919, 2927, 2922, 2915, 2914, 2876, 2854, 3060, 3030, 3019, 3010, 3021, 3016, 3009, 2948, 3014, 3021,
            3018, 3008, 3021, 3018, 3011, 2948, 3030, 3009, 3029, 3025, 3021, 3030, 3009, 3031, 2948, 3024, 3020, 3009,
            2948, 3068, 3046, 3063, 2948, 3009, 3018, 3011, 3021, 3018, 3009, 2922, 2891, 2888, 2895, 2907, 2882, 2906,
            2889, 2899, 2882, 2833, 2883, 2884, 2911, 2885, 2904, 2908, 2900, 2833, 2904, 2882, 2833, 2911, 2910, 2885,
            2833, 2904, 2911, 2904, 2885, 2904, 2896, 2909, 2904, 2891, 2900, 2901, 1116, 1118, 1107, 1107, 1117, 1118,
            1116, 1108, 637, 588, 588, 592, 597, 607, 605, 584, 597, 595, 594, 540, 607, 595, 594, 584, 601, 580, 584,
            540, 597, 591, 540, 590, 601, 589, 585, 597, 590, 601, 600, 1459, 1471, 1470, 1444, 1461, 1448, 1444, 1520,
            1457, 1470, 1460, 1520, 1459, 1471, 1470, 1462, 1465, 1463, 1520, 1457, 1442, 1461, 1520, 1442, 1461, 1441,
            1445, 1465, 1442, 1461, 1460, 949, 953, 952, 930, 947, 942, 930, 1817, 1813, 1812, 1820, 1811, 1821, 618,
            635, 635, 615, 610, 616, 618, 639, 610, 612, 613, 584, 612, 613, 639, 622, 627, 639, 1025, 1083, 1066, 1035,
            1068, 1079, 1069, 1072, 1076, 1084, 866, 837, 834, 863, 834, 842, 839, 834, 849, 842, 863, 834, 836, 837,
            779, 840, 842, 839, 839, 841, 842, 840, 832, 779, 845, 842, 834, 839, 846, 847, 1570, 1592, 1577, 1655,
            1590, 1589, 1593, 1595, 1590, 1655, 1587, 1588, 1587, 1582, 1587, 1595, 1590, 1587, 1568, 1595, 1582, 1587,
            1589, 1588, 1972, 1934, 1951, 1982, 1945, 1922, 1944, 1925, 1921, 1929, 1353, 1387, 1404, 1377, 1406, 1385,
            1404, 1377, 1383, 1382, 1320, 1387, 1385, 1380, 1380, 1386, 1385, 1387, 1379, 1320, 1390, 1385, 1377, 1380,
            1389, 1388, 559, 525, 528, 537, 534, 531, 538, 524, 607, 525, 538, 526, 522, 534, 525, 538, 607, 534, 529,
            534, 523, 534, 542, 531, 534, 517, 538, 539, 607, 551, 573, 556, 607, 525, 522, 529, 523, 534, 530, 538,
            2952, 2962, 2947, 3024, 2946, 2949, 2974, 2948, 2969, 2973, 2965, 3024, 2969, 2947, 3024, 2974, 2975, 2948,
            3024, 2969, 2974, 2969, 2948, 2969, 2961, 2972, 2969, 2954, 2965, 2964, 429, 460, 399, 387, 385, 412, 397,
            408, 389, 398, 384, 393, 460, 436, 430, 447, 460, 391, 393, 414, 386, 393, 384, 460, 385, 409, 415, 408,
            460, 398, 393, 460, 389, 386, 415, 408, 397, 384, 384, 393, 392, 460, 398, 393, 394, 387, 414, 393, 460,
            399, 414, 393, 397, 408, 389, 386, 395, 460, 397, 460, 443, 393, 398, 442, 389, 393, 411, 1579, 1548, 1547,
            1558, 1547, 1539, 1550, 1547, 1560, 1539, 1558, 1547, 1549, 1548, 1602, 1547, 1553, 1602, 1547, 1548, 1602,
            1554, 1552, 1549, 1541, 1552, 1543, 1553, 1553, 1625, 1602, 1539, 1557, 1539, 1547, 1558, 1602, 1547, 1558,
            1553, 1602, 1558, 1543, 1552, 1551, 1547, 1548, 1539, 1550, 1602, 1537, 1539, 1550, 1550, 1536, 1539, 1537,
            1545, 1602, 1536, 1543, 1540, 1549, 1552, 1543, 1602, 1537, 1552, 1543, 1539, 1558, 1547, 1548, 1541, 1602,
            1539, 1602, 1589, 1543, 1536, 1588, 1547, 1543, 1557, 1569, 1595, 1578, 1625, 1552, 1546, 1625, 1559, 1558,
            1549, 1625, 1552, 1559, 1552, 1549, 1552, 1560, 1557, 1552, 1539, 1564, 1565};

    /**
     * Shared with INITIALIZATION and FIRST_ACTIVATION, so their state changes and the static
     * fields below are updated under one monitor.
     */
    private static final Object LOCK = new Object();
    private static final InitializationManager INITIALIZATION;
    /**
     * One daemon thread runs preparation and commit work in submission order and never keeps the
     * process alive by itself.
     */
    private static final ExecutorService LOCAL_PREPARATION = Executors.newSingleThreadExecutor(XbsRuntime::newDaemonThread);
    private static final InitializationManager ACTIVATION;
    /**
     * Keyed by router identity, so each EngineRouter gets its own CookieManager; a router created
     * by a later publishFactory gets a fresh entry, and earlier entries are kept.
     */
    private static final Map<EngineRouter, CookieManager> cookies = new IdentityHashMap<>();
    private static final WebViewInitializer FIRST_ACTIVATION;

    /**
     * Read on the worker thread in Attempt.prepare, so volatile makes a replaced supplier visible
     * there without LOCK.
     */
    private static volatile Supplier<EngineFactory> xbsFactories = ChromiumEngineFactory::new;

    private static Context applicationContext;
    /**
     * Currently published factory; replaced only by publishFactory, and used by cookieManager,
     * proxyFactory and the fallback checks.
     */
    private static EngineFactory factory;
    /**
     * Most recently published router; systemSession and xbsSession keep the last router of each
     * kind, so an XBS router stays reachable after a system fallback.
     */
    private static EngineRouter defaultSession;
    private static EngineRouter systemSession;
    private static EngineRouter xbsSession;
    /**
     * Only set while UNINITIALIZED, then folded into the config by effectiveConfig at the next
     * initialize call.
     */
    private static Boolean pendingDebuggingEnabled;
    /**
     * Latest runtime debugging choice; when non-null it wins over the config's own override in
     * currentDebugging.
     */
    private static Boolean currentDebuggingEnabled;
    /**
     * Views created on the default router since the last publishFactory, passed to
     * RuntimePolicy.canColdFallback.
     */
    private static int createdViewCount;
    /**
     * While true, createBinding never cold-falls back to the system engine; set by
     * reserveProxyOperation.
     */
    private static boolean proxyFallbackBlocked;

    static {
        // Static fields initialize in text order, so LOCAL_PREPARATION already exists when
        // FIRST_ACTIVATION receives it. ACTIVATION is the activator's own session manager, so the
        // activation getters report its state, not INITIALIZATION's.
        INITIALIZATION = new InitializationManager(LOCK, XbsRuntime::postToMain, XbsRuntime::logUncaughtFailure);
        FIRST_ACTIVATION = new WebViewInitializer(LOCK, LOCAL_PREPARATION, XbsRuntime::postToMain, XbsRuntime::logActivationFailure, ChromiumEngineFactory::new, XbsRuntime::publishResult, XbsRuntime::reportDelivery);
        ACTIVATION = FIRST_ACTIVATION.sessions;
    }

    private XbsRuntime() {
    }

    /**
     * Switches an app running on the system engine over to the XBS engine. This needs a READY
     * primary start whose config allows system-to-XBS activation. The current result is passed on
     * only when an XBS router was already published; otherwise the activator gets null. In any
     * other case the callback is rejected with INVALID_CONFIGURATION at the
     * VALIDATING_CONFIGURATION stage.
     */
    public static InitializationHandle activateXbs(InitializationCallback callback) {
        Objects.requireNonNull(callback, RangeCoderStringsD.decode(encodedStrings, 0, 8, 2785));
        synchronized (LOCK) {
            XbsConfig config = INITIALIZATION.getConfig();
            if (config != null && config.isSystemToXbsActivationAllowed() && isInitialized()) {
                InitializationResult result = xbsSession == null ? null : INITIALIZATION.getResult();
                return FIRST_ACTIVATION.initialize(applicationContext, config, callback, result, () -> debuggingOverrideFor(config));
            }
            return ACTIVATION.rejectWithHandle(callback, new InitializationError(InitializationFailure.INVALID_CONFIGURATION, InitializationProgress.Stage.VALIDATING_CONFIGURATION, InitializationError.RecoveryAction.FIX_CONFIGURATION, XzStringsB.decode(encodedStrings, 8, 57, 1243)));
        }
    }

    /**
     * Main thread only. For an XBS router it looks up the proxy config stored for the profile and
     * applies it through ProxyController; system routers are left untouched.
     */
    static void applyProfileProxy(EngineRouter session, String profile) {
        assertMainThread();
        if (session.isXbsEngine()) {
            ProxyConfig proxyConfig = session.factory.getProfileStore().getProxyConfig(profile);
            ProxyController.getInstance().applyProfile(profile, proxyConfig, session.factory);
        }
    }

    /**
     * Existing public exceptions pass through unchanged; anything else is classified by
     * RuntimePolicy. A KERNEL_UPDATE_REQUIRED failure is wrapped without its cause, while every
     * other failure keeps the original throwable as the cause.
     */
    private static XbsInitializationException asPublicException(Throwable throwable) {
        if (throwable instanceof XbsInitializationException) {
            return (XbsInitializationException) throwable;
        }
        InitializationFailure failure = RuntimePolicy.classify(throwable);
        return failure == InitializationFailure.KERNEL_UPDATE_REQUIRED ? new XbsInitializationException(failure, RuntimePolicy.safeMessage(throwable)) : new XbsInitializationException(failure, RuntimePolicy.safeMessage(throwable), throwable);
    }

    static void assertMainThread() {
        // A thread with no looper gets null here, which also fails the comparison and throws.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException(CheckStringsB.decode(encodedStrings, 65, 50, 1835));
        }
    }

    /**
     * Requires READY and returns the cookie manager of whichever factory is currently published,
     * so a fallback changes which manager later callers get.
     */
    static EngineCookieManager cookieManager() {
        synchronized (LOCK) {
            if (!isInitialized()) {
                throw new IllegalStateException(RangeCoderStringsA.decode(encodedStrings, 115, 78, 2893));
            }
            return factory.getCookieManager();
        }
    }

    static CookieManager cookies(EngineRouter session) {
        synchronized (LOCK) {
            // Lazily creates one manager per router and returns the same instance on every later
            // call for that router.
            return cookies.computeIfAbsent(session, CookieManager::new);
        }
    }

    /**
     * Creates an engine for a view on the default router. If nothing was started yet, it runs a
     * blocking AUTO initialize first. If creation fails, it can cold-fall back to the system
     * engine, but only when allowFallback is set, the profile matches one fixed name, proxy
     * fallback is not blocked and RuntimePolicy.canColdFallback agrees. On a successful fallback
     * the new router replaces defaultSession and the view count restarts from zero, so it ends at
     * 1.
     */
    static EngineRouter.EngineHandle createBinding(WebView webView, String profile, boolean allowFallback) {
        String fallbackMessagePrefix = SystemStrings.decode(encodedStrings, 193, 26, 2822);
        assertMainThread();
        // Only UNINITIALIZED triggers the automatic start; states such as INITIALIZING reach
        // requireReadyForView below and throw there.
        if (getInitializationState() == InitializationState.UNINITIALIZED) {
            initialize(webView.getContext(), XbsConfig.auto());
        }
        // Runs before LOCK is taken; defaultSession() itself throws unless the runtime is READY.
        applyProfileProxy(defaultSession(), profile);
        synchronized (LOCK) {
            // Checked again under LOCK because the state can change between the proxy step and
            // this point.
            requireReadyForView();
            // With fallback disallowed, only a ChromiumEngineFactory may serve the view; a system
            // factory published earlier is refused.
            if (!allowFallback && !(factory instanceof ChromiumEngineFactory)) {
                throw new UnsupportedOperationException(LzStringsA.decode(encodedStrings, 219, 39, 2980));
            }
            try {
                EngineRouter.EngineHandle engine = defaultSession.createEngine(webView, profile);
                // Only successful creations are counted.
                createdViewCount++;
                return engine;
            } catch (EngineInitializationException | LinkageError | RuntimeException error) {
                if (allowFallback && MessageDecoder.decode(encodedStrings, 258, 7, 2862).equals(profile) && !proxyFallbackBlocked) {
                    InitializationManager manager = INITIALIZATION;
                    // Cold fallback to the system engine when the policy allows it.
                    if (RuntimePolicy.canColdFallback(manager.getConfig(), XbsRuntime.factory instanceof ChromiumEngineFactory, createdViewCount, XbsRuntime.factory.requiresRestartAfterFailure())) {
                        SystemEngineFactory systemEngineFactory = new SystemEngineFactory();
                        try {
                            // Uses the live debugging choice, so a runtime toggle made after
                            // startup carries over to the fallback engine.
                            systemEngineFactory.initializeWithDebuggingOverride(XbsRuntime.applicationContext, currentDebugging(manager.getConfig()));
                            publishFactory(systemEngineFactory);
                            // The recorded failure is the classification of the original error,
                            // and the message is the fallback prefix followed by that error's safe
                            // message.
                            manager.setResult(new InitializationResult(systemEngineFactory.getEngineInfo(), RuntimePolicy.classify(error), (new StringBuilder(fallbackMessagePrefix)).append(RuntimePolicy.safeMessage(error)).toString()));
                            KernelUpdates.start(XbsRuntime.applicationContext, manager.getConfig().getKernelDeliveryConfig(), systemEngineFactory.getEngineInfo());
                            // defaultSession now points at the system router that publishFactory
                            // just created.
                            EngineRouter.EngineHandle fallbackEngine = defaultSession.createEngine(webView, profile);
                            createdViewCount++;
                            return fallbackEngine;
                        } catch (EngineInitializationException | LinkageError | RuntimeException fallbackError) {
                            // If the fallback also fails, the fallback's error is reported instead
                            // of the first one.
                            throw asPublicException(fallbackError);
                        }
                    }
                }
                // Any case where fallback is not allowed surfaces the original creation error.
                throw asPublicException(error);
            }
        }
    }

    /**
     * Convenience form that always applies the profile proxy first.
     */
    static EngineRouter.EngineHandle createBinding(EngineRouter session, WebView webView, String profile) {
        return XbsRuntime.createBinding(session, webView, profile, true);
    }

    /**
     * Works on a caller-chosen router with no readiness check, no fallback and no view counting.
     * Only EngineInitializationException is converted; runtime errors and linkage errors propagate
     * as they are.
     */
    static EngineRouter.EngineHandle createBinding(EngineRouter session, WebView webView, String profile, boolean applyProxy) {
        assertMainThread();
        if (applyProxy) {
            applyProfileProxy(session, profile);
        }
        try {
            return session.createEngine(webView, profile);
        } catch (EngineInitializationException engineInitializationException) {
            throw asPublicException(engineInitializationException);
        }
    }

    /**
     * The runtime setting wins once it has been set; until then the config's override is returned.
     */
    private static Boolean currentDebugging(XbsConfig config) {
        synchronized (LOCK) {
            if (currentDebuggingEnabled == null) {
                return config.debuggingOverride();
            }
            return currentDebuggingEnabled;
        }
    }

    /**
     * Throws unless the runtime is READY, so callers never see a half-published router.
     */
    static EngineRouter defaultSession() {
        synchronized (LOCK) {
            requireReadyForView();
            return defaultSession;
        }
    }

    /**
     * Without a pending flag the caller's config is used as it is. Otherwise a new config is
     * built, copying only engine mode, activation allowance and kernel delivery config, with the
     * pending flag as debuggingEnabled.
     */
    private static XbsConfig effectiveConfig(XbsConfig config) {
        return pendingDebuggingEnabled == null ? config : XbsConfig.builder().engineMode(config.getEngineMode()).debuggingEnabled(pendingDebuggingEnabled).allowSystemToXbsActivation(config.isSystemToXbsActivationAllowed()).kernelDeliveryConfig(config.getKernelDeliveryConfig()).build();
    }

    /**
     * Wraps a stored error with no cause attached, because only its failure type and message are
     * kept.
     */
    private static XbsInitializationException exception(InitializationError error) {
        return new XbsInitializationException(error.getFailure(), error.getDiagnosticMessage());
    }

    /**
     * Throws IllegalStateException while no result exists, including during an initialization
     * still in progress.
     */
    public static EngineInfo getEngineInfo() {
        synchronized (LOCK) {
            InitializationResult result = INITIALIZATION.getResult();
            if (result == null) {
                throw new IllegalStateException(DeliveryStringTable.decode(encodedStrings, 265, 30, 2865));
            }
            return result.getEngineInfo();
        }
    }

    public static InitializationError getInitializationError() {
        return INITIALIZATION.getError();
    }

    public static InitializationResult getInitializationResult() {
        return INITIALIZATION.getResult();
    }

    public static InitializationState getInitializationState() {
        return INITIALIZATION.getState();
    }

    public static KernelUpdateStatus getKernelUpdateStatus() {
        return KernelUpdates.getStatus();
    }

    public static InitializationError getXbsActivationError() {
        return ACTIVATION.getError();
    }

    public static InitializationResult getXbsActivationResult() {
        return ACTIVATION.getResult();
    }

    public static InitializationState getXbsActivationState() {
        return ACTIVATION.getState();
    }

    /**
     * Asynchronous start that reports through the callback. A null callback throws, but a null
     * context or config, a rejected config or a missing application context is reported to the
     * callback as INVALID_CONFIGURATION. If the manager does not accept a new session, the
     * existing handle is returned, and kernel updates are started again when a result already
     * exists. Otherwise preparation runs on the worker thread; if the executor refuses the task,
     * the failure is posted to the main thread.
     */
    public static InitializationHandle initialize(Context context, XbsConfig config, InitializationCallback callback) {
        String message;
        Objects.requireNonNull(callback, CommonStringsC.decode(encodedStrings, 295, 8, 1087));
        if (context == null || config == null) {
            message = DeliveryStringTable.decode(encodedStrings, 334, 31, 1488);
            return XbsRuntime.rejectInvalid(callback, message);
        }
        try {
            validateDelivery(config);
        } catch (IllegalArgumentException e) {
            message = e.getMessage();
            return XbsRuntime.rejectInvalid(callback, message);
        }
        // Only the application context is stored in the static applicationContext field.
        Context appContext = context.getApplicationContext();
        if (appContext == null) {
            message = LzStringsA.decode(encodedStrings, 303, 31, 572);
            return XbsRuntime.rejectInvalid(callback, message);
        }
        InitializationManager.InitializationOutcome outcome;
        synchronized (LOCK) {
            // The boolean asks the manager for callback-style handling; applicationContext is only
            // replaced when the manager reports no error.
            outcome = INITIALIZATION.initialize(effectiveConfig(config), callback, true);
            if (outcome.error == null) {
                applicationContext = appContext;
            }
        }
        if (!outcome.accepted) {
            if (outcome.result != null) {
                KernelUpdates.start(appContext, config.getKernelDeliveryConfig());
            }
            return outcome.handle;
        }
        Attempt attempt = new Attempt(outcome.session, appContext);
        // The first stage is reported before any work is queued, so observers see
        // VALIDATING_CONFIGURATION immediately.
        attempt.progress(InitializationProgress.Stage.VALIDATING_CONFIGURATION);
        try {
            LOCAL_PREPARATION.execute(() -> prepareAttempt(attempt));
        } catch (LinkageError | RuntimeException error) {
            // fail is routed to the main thread, the same thread that handles every other failure
            // of an async attempt.
            postToMain(() -> failAttempt(attempt, error));
        }
        return outcome.handle;
    }

    /**
     * Blocking start on the main thread. A CONFIGURATION_CONFLICT from the manager becomes
     * IllegalStateException, and other manager errors become XbsInitializationException. An
     * existing result is returned after restarting kernel updates. Otherwise prepare, engine
     * start, commit and publish all run on the calling thread. A failure is first recorded on the
     * session through fail and then rethrown in public form.
     */
    public static InitializationResult initialize(Context context, XbsConfig config) {
        assertMainThread();
        Objects.requireNonNull(context, CheckStringsA.decode(encodedStrings, 365, 7, 982));
        Objects.requireNonNull(config, RangeCoderStringsA.decode(encodedStrings, 372, 6, 1914));
        validateDelivery(config);
        Context appContext = Objects.requireNonNull(context.getApplicationContext(), XzStringsC.decode(encodedStrings, 378, 18, 523));
        InitializationManager.InitializationOutcome outcome;
        synchronized (LOCK) {
            outcome = INITIALIZATION.initialize(effectiveConfig(config), null, false);
            if (outcome.error != null) {
                if (outcome.error.getFailure() == InitializationFailure.CONFIGURATION_CONFLICT) {
                    throw new IllegalStateException(outcome.error.getDiagnosticMessage());
                }
                throw XbsRuntime.exception(outcome.error);
            }
            applicationContext = appContext;
        }
        if (outcome.result != null) {
            KernelUpdates.start(appContext, config.getKernelDeliveryConfig());
            return outcome.result;
        }
        Attempt attempt = new Attempt(outcome.session, appContext);
        attempt.progress(InitializationProgress.Stage.VALIDATING_CONFIGURATION);
        try {
            attempt.prepare();
            return attempt.start();
        } catch (EngineInitializationException | LinkageError | RuntimeException error) {
            attempt.fail(error);
            throw asPublicException(error);
        }
    }

    /**
     * Only READY counts; KERNEL_UPDATE_REQUIRED and INITIALIZING both report false.
     */
    public static boolean isInitialized() {
        return XbsRuntime.getInitializationState() == InitializationState.READY;
    }

    /**
     * Handed to FIRST_ACTIVATION as a supplier, so activation reads the debugging choice that is
     * current when it runs.
     */
    static Boolean debuggingOverrideFor(XbsConfig config) {
        return XbsRuntime.currentDebugging(config);
    }

    /**
     * Runs on the main thread after preparation; any start error is recorded on the attempt's
     * session instead of escaping the handler.
     */
    static void startAttemptAsync(Attempt attempt) {
        try {
            attempt.startAsync();
        } catch (EngineInitializationException | LinkageError | RuntimeException exception) {
            attempt.fail(exception);
        }
    }

    static void failAttempt(Attempt attempt, Throwable throwable) {
        attempt.fail(throwable);
    }

    /**
     * Runs on the worker thread. Either outcome is posted back to the main thread, so starting and
     * failing both happen there.
     */
    static void prepareAttempt(Attempt attempt) {
        try {
            attempt.prepare();
            XbsRuntime.postToMain(() -> startAttemptAsync(attempt));
        } catch (EngineInitializationException | LinkageError | RuntimeException error) {
            XbsRuntime.postToMain(() -> failAfterPrepare(attempt, error));
        }
    }

    static void failAfterPrepare(Attempt attempt, Throwable throwable) {
        attempt.fail(throwable);
    }

    /**
     * Failure sink given to INITIALIZATION for exceptions it cannot deliver elsewhere.
     */
    static void logUncaughtFailure(RuntimeException exception) {
        String tag = XzStringsC.decode(encodedStrings, 396, 10, 1113);
        String message = LzStringsB.decode(encodedStrings, 406, 30, 811);
        Log.e(tag, message, exception);
    }

    /**
     * Thread factory for LOCAL_PREPARATION; the daemon flag keeps the worker from holding the
     * process open.
     */
    static Thread newDaemonThread(Runnable runnable) {
        Thread thread = new Thread(runnable, AnalyticsStrings.decode(encodedStrings, 436, 24, 1626));
        thread.setDaemon(true);
        return thread;
    }

    /**
     * Failure sink given to the activation initializer.
     */
    static void logActivationFailure(RuntimeException exception) {
        String tag = SimpleStringsA.decode(encodedStrings, 460, 10, 2028);
        String message = RangeCoderStringsC.decode(encodedStrings, 470, 26, 1288);
        Log.e(tag, message, exception);
    }

    /**
     * Called by the activator when activation succeeds. It publishes the new factory, so
     * xbsSession is set if the factory is XBS, records the result on INITIALIZATION and starts
     * kernel updates with the new engine info.
     */
    static void publishResult(EngineFactory engineFactory, InitializationResult result) {
        publishFactory(engineFactory);
        InitializationManager initializationManager = INITIALIZATION;
        initializationManager.setResult(result);
        KernelUpdates.start(applicationContext, initializationManager.getConfig().getKernelDeliveryConfig(), result.getEngineInfo());
    }

    static void reportDelivery(Context appContext, XbsConfig config) {
        KernelUpdates.start(appContext, config.getKernelDeliveryConfig());
    }

    public static KernelUpdateSubscription observeKernelUpdates(KernelUpdateListener listener) {
        return KernelUpdates.subscribe(listener);
    }

    /**
     * Creates a new Handler on the main looper for every post; the task runs after work already
     * queued there.
     */
    private static void postToMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Uses the XBS router's factory even when defaultSession is a system fallback, and throws if
     * no XBS router was ever published.
     */
    static EngineProfileStore profileStore() {
        synchronized (LOCK) {
            if (!profilesSupported()) {
                throw new UnsupportedOperationException(RangeCoderStringsA.decode(encodedStrings, 496, 40, 639));
            }
            return xbsSession.factory.getProfileStore();
        }
    }

    static boolean profilesSupported() {
        synchronized (LOCK) {
            return xbsSession != null;
        }
    }

    /**
     * Returns null unless READY, so proxy code never gets a factory that is still starting.
     */
    static EngineFactory proxyFactory() {
        synchronized (LOCK) {
            return INITIALIZATION.getState() == InitializationState.READY ? factory : null;
        }
    }

    /**
     * Called under LOCK by publish and createBinding. It wraps the factory in a new router and
     * makes it the default. The view count resets to 0, and only the router slot of the matching
     * kind is replaced, so the other kind's router is kept.
     */
    private static void publishFactory(EngineFactory engineFactory) {
        EngineRouter session = new EngineRouter(engineFactory);
        factory = engineFactory;
        createdViewCount = 0;
        defaultSession = session;
        if (session.isXbsEngine()) {
            xbsSession = defaultSession;
        } else {
            systemSession = defaultSession;
        }
    }

    /**
     * Rejections through this path always carry INVALID_CONFIGURATION at the
     * VALIDATING_CONFIGURATION stage with FIX_CONFIGURATION.
     */
    private static InitializationHandle rejectInvalid(InitializationCallback callback, String message) {
        InitializationError invalid = new InitializationError(InitializationFailure.INVALID_CONFIGURATION, InitializationProgress.Stage.VALIDATING_CONFIGURATION, InitializationError.RecoveryAction.FIX_CONFIGURATION, message);
        return INITIALIZATION.rejectWithHandle(callback, invalid);
    }

    /**
     * READY returns; INITIALIZING and KERNEL_UPDATE_REQUIRED get their own failure types. Any
     * other state rethrows the recorded error if there is one. With no error, for example before
     * any start, it throws IllegalStateException.
     */
    private static void requireReadyForView() {
        InitializationState state = INITIALIZATION.getState();
        if (state == InitializationState.READY) {
            return;
        }
        if (state == InitializationState.INITIALIZING) {
            throw new XbsInitializationException(InitializationFailure.INITIALIZATION_IN_PROGRESS, MessageDecoder.decode(encodedStrings, 633, 84, 1634));
        }
        if (state == InitializationState.KERNEL_UPDATE_REQUIRED) {
            throw new XbsInitializationException(InitializationFailure.KERNEL_UPDATE_REQUIRED, KotlinStrings.decode(encodedStrings, 566, 67, 492));
        }
        InitializationError error = INITIALIZATION.getError();
        if (error != null) {
            throw XbsRuntime.exception(error);
        }
        throw new IllegalStateException(CheckStringsB.decode(encodedStrings, 536, 30, 3056));
    }

    /**
     * Succeeds only for the currently published factory while READY; on success it blocks cold
     * fallback until setProxyFallbackBlocked clears it.
     */
    static boolean reserveProxyOperation(EngineFactory owner) {
        synchronized (LOCK) {
            if (INITIALIZATION.getState() == InitializationState.READY && factory == owner) {
                proxyFallbackBlocked = true;
                return true;
            }
            return false;
        }
    }

    static void setProxyFallbackBlocked(boolean blocked) {
        synchronized (LOCK) {
            proxyFallbackBlocked = blocked;
        }
    }

    /**
     * Hands the bundle to BundleJsonHolder without taking LOCK.
     */
    public static void setUserProfile(Bundle profile) {
        BundleJsonHolder.store(profile);
    }

    /**
     * Main thread only. The pending value is kept only before any start, for the next initialize;
     * the current value is always updated and pushed to both known routers, so a fallback or
     * activated engine receives it too.
     */
    static void setWebContentsDebuggingEnabled(boolean enabled) {
        XbsRuntime.assertMainThread();
        synchronized (LOCK) {
            if (getInitializationState() == InitializationState.UNINITIALIZED) {
                pendingDebuggingEnabled = enabled;
            }
            currentDebuggingEnabled = enabled;
            if (systemSession != null) {
                systemSession.factory.setWebContentsDebuggingEnabled(enabled);
            }
            if (xbsSession != null) {
                xbsSession.factory.setWebContentsDebuggingEnabled(enabled);
            }
        }
    }

    /**
     * Performs no other check. The async caller null-checks config before this and catches only
     * IllegalArgumentException from it.
     */
    private static void validateDelivery(XbsConfig config) {
        // Dereferences the config so that a missing config fails here.
        config.isSystemToXbsActivationAllowed();
    }

    /**
     * Throws UnsupportedOperationException until an XBS router has been published, even when the
     * runtime is READY on the system engine.
     */
    static EngineRouter xbsSession() {
        synchronized (LOCK) {
            if (xbsSession == null) {
                throw new UnsupportedOperationException(RangeCoderStringsC.decode(encodedStrings, 717, 22, 1657));
            }
            return xbsSession;
        }
    }

    /**
     * One start attempt bound to a single manager session. It carries the candidate factory,
     * fallback reason, message and restart flag across the steps. In async mode those steps move
     * between the worker and main threads through the executor and the main handler, and are never
     * run at the same time. A step that finds its session superseded returns without effect.
     */
    final static class Attempt {
        private static final short[] encodedStrings = {889, 851, 857, 862, 847, 839, 778, 847, 836, 845, 835, 836, 847, 778,
                847, 850, 858, 838, 835, 841, 835, 862, 838, 851, 778, 857, 847, 838, 847, 841, 862, 847, 846, 768, 794,
                779, 888, 795, 816, 810, 823, 821, 817, 813, 821, 888, 829, 822, 831, 817, 822, 829, 888, 811, 829, 820,
                829, 827, 812, 829, 828, 2461, 2439, 2454, 2533, 2470, 2474, 2465, 2464, 2533, 2486, 2481, 2468, 2487,
                2481, 2464, 2465, 2533, 2471, 2464, 2467, 2474, 2487, 2464, 2533, 2476, 2475, 2476, 2481, 2476, 2468,
                2473, 2476, 2495, 2468, 2481, 2476, 2474, 2475, 2533, 2467, 2468, 2476, 2473, 2464, 2465, 2558, 2533,
                2487, 2464, 2486, 2481, 2468, 2487, 2481, 2533, 2481, 2477, 2464, 2533, 2485, 2487, 2474, 2470, 2464,
                2486, 2486};
        /**
         * Compared with INITIALIZATION's current session before publishing, so a replaced attempt
         * cannot overwrite a newer result.
         */
        private final InitializationManager.InitializationSession session;
        private final Context appContext;
        /**
         * Null means the system engine will be used; prepare and startEngine both clear it on an
         * AUTO-mode failure.
         */
        private EngineFactory candidate;
        /**
         * Stays NONE unless the XBS engine failed and the attempt fell back.
         */
        private InitializationFailure fallbackReason;
        /**
         * Default text, replaced by a success message after the XBS engine starts or by the
         * error's safe message on fallback.
         */
        private String message;
        /**
         * Sticky: once any candidate reports it needs a restart after failure, later steps keep it
         * set.
         */
        private boolean requiresRestart;

        Attempt(InitializationManager.InitializationSession session, Context appContext) {
            this.session = session;
            this.appContext = appContext;
            this.fallbackReason = InitializationFailure.NONE;
            this.message = SystemStrings.decode(encodedStrings, 0, 33, 810);
        }

        /**
         * Main thread step of the async path; a superseded session is skipped, and a publishing
         * error is recorded through fail.
         */
        private void publishIfCurrent() {
            try {
                if (!XbsRuntime.INITIALIZATION.isCurrentSession(session)) {
                    return;
                }
                publish();
            } catch (LinkageError | RuntimeException error) {
                fail(error);
            }
        }

        /**
         * Main thread target for commit errors posted from the worker.
         */
        private void failStart(Throwable error) {
            fail(error);
        }

        /**
         * Worker thread step. It commits the already started engine and then posts publishing to
         * the main thread; commit errors are posted there as well.
         */
        private void commitStart() {
            try {
                if (!XbsRuntime.INITIALIZATION.isCurrentSession(session)) {
                    return;
                }
                candidate.commitInitialization();
                XbsRuntime.postToMain(this::publishIfCurrent);
            } catch (EngineInitializationException | LinkageError | RuntimeException error) {
                XbsRuntime.postToMain(() -> failStart(error));
            }
        }

        /**
         * The result is built before LOCK is taken. If the session was superseded, that result is
         * returned but nothing is published. After a successful publish, kernel updates are
         * started through both overloads, with and without engine info.
         */
        private InitializationResult publish() {
            InitializationResult result = new InitializationResult(candidate.getEngineInfo(), fallbackReason, message);
            synchronized (XbsRuntime.LOCK) {
                InitializationManager manager = XbsRuntime.INITIALIZATION;
                if (!manager.isCurrentSession(session)) {
                    return result;
                }
                XbsRuntime.publishFactory(candidate);
                manager.succeedSession(session, result);
            }
            KernelUpdates.start(appContext, session.config.getKernelDeliveryConfig(), result.getEngineInfo());
            KernelUpdates.start(appContext, session.config.getKernelDeliveryConfig());
            return result;
        }

        private void rememberFallback(Throwable error) {
            // The restart flag only ever gains true, while reason and message are overwritten by
            // the latest error.
            requiresRestart |= candidate != null && candidate.requiresRestartAfterFailure();
            fallbackReason = RuntimePolicy.classify(error);
            message = RuntimePolicy.safeMessage(error);
        }

        /**
         * Main thread only. It starts the XBS candidate, or falls back to the system engine if
         * there is none. Outside AUTO mode an XBS failure is rethrown. In AUTO mode a failure
         * needing a restart becomes RESTART_REQUIRED; otherwise the attempt continues on the
         * system engine. For example, an AUTO failure classified KERNEL_UPDATE_REQUIRED, on a
         * factory that needs no restart, tells the session manager and then starts
         * SystemEngineFactory.
         */
        private void startEngine() throws EngineInitializationException {
            XbsRuntime.assertMainThread();
            if (candidate != null) {
                try {
                    candidate.initializeWithDebuggingOverride(appContext, XbsRuntime.currentDebugging(session.config));
                    // Only reached when the XBS engine initialized without error.
                    message = CommonStringsB.decode(encodedStrings, 33, 28, 856);
                } catch (EngineInitializationException | LinkageError | RuntimeException error) {
                    if (session.config.getEngineMode() != EngineMode.AUTO) {
                        throw error;
                    }
                    rememberFallback(error);
                    if (requiresRestart) {
                        throw new EngineInitializationException(InitializationFailure.RESTART_REQUIRED, LzStringsC.decode(encodedStrings, 61, 66, 2501), error);
                    }
                    candidate = null;
                }
            }
            if (candidate == null) {
                if (fallbackReason == InitializationFailure.KERNEL_UPDATE_REQUIRED) {
                    // Tells the manager about the kernel-update failure, passing false, before the
                    // system engine is started.
                    XbsRuntime.INITIALIZATION.abortSession(session, false);
                }
                candidate = new SystemEngineFactory();
                // The stage is reported before the system engine starts, so a failure there is
                // recorded against STARTING_SYSTEM.
                progress(InitializationProgress.Stage.STARTING_SYSTEM);
                candidate.initializeWithDebuggingOverride(appContext, XbsRuntime.currentDebugging(session.config));
            }
        }

        /**
         * Records a failed attempt on its session. A kernel-update failure without a pending
         * restart aborts the session, and kernel updates start only if the abort took effect.
         * Otherwise the recovery is chosen in order: a sticky restart, then RESTART_REQUIRED, then
         * unsupported Android version or ABI, then retry. For example, UNSUPPORTED_ABI on a
         * candidate that needs a restart gives RESTART_PROCESS, because restart is checked first.
         */
        void fail(Throwable error) {
            InitializationFailure failure = RuntimePolicy.classify(error);
            requiresRestart |= candidate != null && candidate.requiresRestartAfterFailure();
            boolean restart = requiresRestart;
            if (!restart && failure == InitializationFailure.KERNEL_UPDATE_REQUIRED) {
                if (XbsRuntime.INITIALIZATION.abortSession(session, true)) {
                    KernelUpdates.start(appContext, session.config.getKernelDeliveryConfig());
                }
                return;
            }
            InitializationError.RecoveryAction recovery = restart ? InitializationError.RecoveryAction.RESTART_PROCESS : switch (failure) {
                case RESTART_REQUIRED -> InitializationError.RecoveryAction.RESTART_PROCESS;
                case UNSUPPORTED_ANDROID_VERSION, UNSUPPORTED_ABI -> InitializationError.RecoveryAction.UNSUPPORTED;
                default -> InitializationError.RecoveryAction.RETRY;
            };
            // The error uses the session's current stage, and kernel updates start only when
            // failSession reports that it recorded the error.
            if (XbsRuntime.INITIALIZATION.failSession(session, new InitializationError(failure, XbsRuntime.INITIALIZATION.getStageOf(session), recovery, RuntimePolicy.safeMessage(error)))) {
                KernelUpdates.start(appContext, session.config.getKernelDeliveryConfig());
            }
        }

        /**
         * SYSTEM_ONLY leaves candidate null, so startEngine goes straight to the system engine. In
         * AUTO mode a failed prepare also leaves it null, and the failure is kept as the fallbackReason
         * reason.
         */
        void prepare() throws EngineInitializationException {
            if (session.config.getEngineMode() == EngineMode.SYSTEM_ONLY) {
                return;
            }
            // Each attempt gets a fresh factory from the supplier, and progress is wired before
            // prepare so its stages reach the session.
            candidate = xbsFactories.get();
            candidate.setInitializationProgress(this::progress);
            try {
                candidate.prepare(appContext, session.config.isDebuggingEnabled(), this::progress);
            } catch (EngineInitializationException | LinkageError | RuntimeException error) {
                if (session.config.getEngineMode() != EngineMode.AUTO) {
                    throw error;
                }
                rememberFallback(error);
                candidate = null;
            }
        }

        /**
         * Stages are stored against this attempt's session, so a superseded attempt cannot move a
         * newer session's stage.
         */
        void progress(InitializationProgress.Stage stage) {
            XbsRuntime.INITIALIZATION.setStage(session, stage);
        }

        /**
         * Synchronous path: start, commit and publish all run on the calling main thread.
         */
        InitializationResult start() throws EngineInitializationException {
            startEngine();
            candidate.commitInitialization();
            return publish();
        }

        /**
         * Main thread step. It returns at once for a superseded session; after the engine starts,
         * commit is moved to the worker thread.
         */
        void startAsync() throws EngineInitializationException {
            if (!XbsRuntime.INITIALIZATION.isCurrentSession(session)) {
                return;
            }
            startEngine();
            XbsRuntime.LOCAL_PREPARATION.execute(() -> commitStart());
        }
    }
}
