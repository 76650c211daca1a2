/*
 * Exercises the public runtime where the xbs kernel cannot load. AUTO initialization falls back to
 * the system engine. Invalid and conflicting configs are refused. Debugging, kernel update
 * observers and cookies reach the running engine. Each test calls initialize with an AUTO-equal
 * config, so a runtime already started by an earlier test in the shared sandbox hands back its
 * result instead of a conflict. DebuggingWebView is installed through @Config, so the platform
 * debugging call can be read back.
 */
package com.melneza.webkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.melneza.webkit.internal.EngineInitializationException;
import com.melneza.webkit.internal.chromium.ChromiumEngineFactory;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The runtime's jobs on this machine, where the xbs kernel cannot load and AUTO runs the system
 * engine. Every test initializes with the same AUTO config, so their order does not matter.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = XbsRuntimeTest.DebuggingWebView.class)
public class XbsRuntimeTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /** Robolectric's WebView drops the debugging flag; this one keeps it. */
    @Implements(android.webkit.WebView.class)
    public static class DebuggingWebView extends ShadowWebView {
        /**
         * A boxed Boolean stays null until the shadowed call runs, so a missing call fails the
         * equality checks instead of matching a default false.
         */
        static Boolean debugging;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            debugging = enabled;
        }
    }

    /**
     * Ignores success and appends each error in arrival order, so tests can index errors by the
     * order of their calls.
     */
    static InitializationCallback failures(List<InitializationError> errors) {
        return new InitializationCallback() {
            @Override
            public void onSuccess(InitializationResult result) {
            }

            @Override
            public void onFailure(InitializationError error) {
                errors.add(error);
            }
        };
    }

    /**
     * The xbs candidate's delegate is named by hidden text, so ChromiumEngineFactory.prepare fails
     * here; AUTO falls back to the system engine and reports that failure.
     */
    @Test
    public void initializeFallsBackToTheSystemEngine() {
        List<InitializationProgress.Stage> stages = new ArrayList<>();
        // Calls the factory directly to get the exact failure that AUTO should later report as its
        // fallback reason; the stages callback records how far prepare got before throwing.
        EngineInitializationException e = assertThrows(EngineInitializationException.class,
                () -> new ChromiumEngineFactory().prepare(app, false, stages::add));
        assertEquals(InitializationProgress.Stage.CHECKING_LOCAL_KERNEL, stages.get(0));

        // Falls back instead of failing, so the synchronous overload returns a result rather than
        // throwing.
        InitializationResult result = XbsRuntime.initialize(app, XbsConfig.auto());

        assertEquals(InitializationState.READY, XbsRuntime.getInitializationState());
        assertEquals(EngineType.SYSTEM, result.getEngineInfo().getEngineType());
        assertNotEquals(InitializationFailure.NONE, result.getFallbackReason());
        // The fallback reason is the same failure the direct prepare call raised, not a generic
        // code.
        assertEquals(e.getFailure(), result.getFallbackReason());
        assertSame(result, XbsRuntime.getInitializationResult());
        assertSame(result.getEngineInfo(), XbsRuntime.getEngineInfo());
        // A fallback counts as success, so no initialization error is kept.
        assertNull(XbsRuntime.getInitializationError());
        // An equal config gets the same result back without a second start.
        assertSame(result, XbsRuntime.initialize(app, XbsConfig.builder().engineMode(EngineMode.AUTO).build()));
    }

    @Test
    public void invalidAndConflictingConfigsAreRefused() {
        // Makes sure an AUTO runtime is running, so the SYSTEM_ONLY config below conflicts with
        // it.
        XbsRuntime.initialize(app, XbsConfig.auto());
        XbsConfig systemOnly = XbsConfig.builder().engineMode(EngineMode.SYSTEM_ONLY).build();
        List<InitializationError> errors = new ArrayList<>();

        // A null context is refused as invalid configuration; like the conflict below, the refusal
        // reaches the callback only after the main looper is idled.
        XbsRuntime.initialize(null, XbsConfig.auto(), failures(errors));
        XbsRuntime.initialize(app, systemOnly, failures(errors));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(InitializationFailure.INVALID_CONFIGURATION, errors.get(0).getFailure());
        assertEquals(InitializationError.RecoveryAction.FIX_CONFIGURATION, errors.get(0).getRecoveryAction());
        assertEquals(InitializationFailure.CONFIGURATION_CONFLICT, errors.get(1).getFailure());
        // The synchronous overload reports the same conflict by throwing instead of calling back.
        assertThrows(IllegalStateException.class, () -> XbsRuntime.initialize(app, systemOnly));
        // Neither refusal changes the running runtime's state.
        assertEquals(InitializationState.READY, XbsRuntime.getInitializationState());
    }

    @Test
    public void debuggingReachesTheRunningEngine() {
        XbsRuntime.initialize(app, XbsConfig.auto());

        // The package's WebView forwards to the running system engine, so the flag ends in the
        // platform shadow; setting true and then false shows that each call goes through.
        WebView.setWebContentsDebuggingEnabled(true);
        assertEquals(Boolean.TRUE, DebuggingWebView.debugging);
        WebView.setWebContentsDebuggingEnabled(false);
        assertEquals(Boolean.FALSE, DebuggingWebView.debugging);
    }

    @Test
    public void kernelUpdateObserversGetTheCurrentStatus() {
        List<KernelUpdateStatus> statuses = new ArrayList<>();
        // No initialize is needed: a new observer gets the current status once, posted to the main
        // looper, which is why the looper is idled before counting.
        KernelUpdateSubscription subscription = XbsRuntime.observeKernelUpdates(statuses::add);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, statuses.size());
        assertSame(XbsRuntime.getKernelUpdateStatus(), statuses.get(0));
        // Detaching stops later status changes from reaching this list.
        subscription.detach();
    }

    @Test
    public void cookiesAreSetAndReadBackOnTheSystemEngine() {
        XbsRuntime.initialize(app, XbsConfig.auto());
        CookieManager cookies = CookieManager.getInstance();

        // A null callback is passed, so the cookie store is read back directly instead of waiting
        // for a completion callback.
        cookies.setCookie("https://example.org/", "session=abc", null);

        // getInstance hands back the same manager on each call.
        assertSame(cookies, CookieManager.getInstance());
        assertTrue(cookies.getCookie("https://example.org/").contains("session=abc"));
        cookies.removeAllCookies(null);
        // Once all cookies are removed, the read gives null, not an empty string.
        assertNull(cookies.getCookie("https://example.org/"));
    }
}
