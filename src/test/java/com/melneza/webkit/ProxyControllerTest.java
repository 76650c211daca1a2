/*
 * Drives ProxyController against a fake EngineFactory built with java.lang.reflect.Proxy. The fake
 * records every callback the controller hands the engine and counts cancellations of engine test
 * operations. Each test completes those callbacks by hand, in a chosen order. Together they check
 * that a proxy test reports exactly one outcome, that the reported rule match must fit the
 * configured rules, and that profile requests stay blocked until the newest proxy change is
 * confirmed. The last test checks, against the real runtime, that the system engine refuses
 * profiles and proxy tests.
 */
package com.melneza.webkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.melneza.webkit.internal.EngineFactory;
import com.melneza.webkit.internal.ProxyOperationCallback;
import com.melneza.webkit.internal.ProxyTestCallback;
import com.melneza.webkit.internal.ProxyTestOperation;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProxyControllerTest {
    /**
     * Two rules. Rule-match values 0 and 1 are accepted, and 2 goes beyond them, as
     * matchedRuleBeyondRuleCountFailsTheTest shows.
     */
    private static final ProxyConfig TWO_RULES = new ProxyConfig(List.of("http://localhost:1", "http://localhost:2"));

    /** An xbs engine as the controller sees it: it records the calls the controller makes. */
    private final List<Object> engineCallbacks = new ArrayList<>();
    /**
     * Counts calls to the single method of each ProxyTestOperation returned by the fake testProxy,
     * which is how the controller cancels the engine side.
     */
    private final AtomicInteger cancels = new AtomicInteger();
    private final EngineFactory engine = (EngineFactory) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{EngineFactory.class}, (p, m, a) -> {
                // Dispatch is by method name. Every other method returns null. Returning null from
                // a method with a primitive return type throws, so any such method the controller
                // calls needs its own case here.
                switch (m.getName()) {
                    case "isProxyTestSupported":
                        return true;
                    case "testProxy":
                        // a[2] is the ProxyTestCallback, the third parameter of
                        // testProxy(override, options, callback).
                        engineCallbacks.add(a[2]);
                        return (ProxyTestOperation) cancels::incrementAndGet;
                    case "setProxyOverride":
                    case "clearProxyOverride":
                        // The callback is the last parameter of both setProxyOverride and
                        // clearProxyOverride, whose argument counts differ, so it is taken from
                        // the end.
                        engineCallbacks.add(a[a.length - 1]);
                        return null;
                    default:
                        return null;
                }
            });
    /**
     * A thread-safe list, because the timeout case polls it from the test thread while the outcome
     * is produced by the controller's timing.
     */
    private final List<Object> outcomes = new CopyOnWriteArrayList<>();
    private final ProxyController.TestCallback callback = new ProxyController.TestCallback() {
        @Override
        public void onSuccess(ProxyTestResponse response) {
            outcomes.add(response);
        }

        @Override
        public void onFailure(ProxyException error) {
            // Failures are stored by code only. outcomes therefore holds either ProxyTestResponse
            // objects or ProxyException.Code values.
            outcomes.add(error.getCode());
        }
    };

    private ProxyTestHandle start(long timeoutMillis) {
        ProxyTestOptions options = ProxyTestOptions.builder().setUrl("http://localhost/").setTimeoutMillis(timeoutMillis).build();
        // Runnable::run delivers the outcome on whatever thread produced it, so an assertion can
        // follow an engine callback directly.
        return ProxyController.getInstance().testProxy(engine, TWO_RULES, options, Runnable::run, callback);
    }

    private ProxyTestCallback engineSide() {
        // Each start appends one callback, so the newest entry belongs to the test started last.
        return (ProxyTestCallback) engineCallbacks.get(engineCallbacks.size() - 1);
    }

    private static void success(ProxyTestCallback engineSide, int ruleMatches) {
        // Reports status 200 with fixed headers, body, URL and duration. Only ruleMatches differs
        // between callers.
        engineSide.onSuccess(200, new String[]{"a"}, new String[]{"b"}, new byte[3], "http://localhost/", 5, ruleMatches);
    }

    /** The first outcome wins; whatever the engine or the caller reports after it is dropped. */
    @Test
    public void eachTestDeliversExactlyOneOutcome() throws Exception {
        start(60_000);
        success(engineSide(), 1);
        // A failure after the success must be dropped, and since a success was delivered first the
        // engine operation is not cancelled.
        engineSide().onFailure(ProxyException.Code.CONNECTION_REFUSED);
        assertEquals(1, outcomes.size());
        assertEquals(200, ((ProxyTestResponse) outcomes.get(0)).getStatusCode());
        assertEquals(0, cancels.get());

        outcomes.clear();
        start(60_000);
        // A failure wins when it comes first, and the later success is ignored.
        engineSide().onFailure(ProxyException.Code.CONNECTION_REFUSED);
        success(engineSide(), 0);
        assertEquals(List.of(ProxyException.Code.CONNECTION_REFUSED), outcomes);

        outcomes.clear();
        // Cancelling before the engine answers delivers CANCELLED. The success that follows is
        // ignored.
        start(60_000).cancel();
        success(engineSide(), 0);
        assertEquals(List.of(ProxyException.Code.CANCELLED), outcomes);

        outcomes.clear();
        // The timeout is 50 ms. The loop waits at most 100 × 20 ms = 2 s for the timeout to show
        // up, then a late success must be ignored.
        start(50);
        for (int i = 0; i < 100 && outcomes.isEmpty(); i++) {
            Thread.sleep(20);
        }
        success(engineSide(), 0);
        assertEquals(List.of(ProxyException.Code.TIMEOUT), outcomes);
        // Failure, cancel and timeout each cancel the engine's operation; a success does not.
        assertEquals(3, cancels.get());
    }

    /** The matched rule must be one of the rules the test was started with. */
    @Test
    public void matchedRuleBeyondRuleCountFailsTheTest() {
        start(60_000);
        success(engineSide(), 2);
        assertEquals(List.of(ProxyException.Code.TEST_FAILED), outcomes);
    }

    /** Requests wait for the engine to confirm the latest change; an older confirmation counts for nothing. */
    @Test
    public void profileRequestsBlockedUntilLatestChangeConfirmed() {
        ProxyController controller = ProxyController.getInstance();
        // Each applyProfile sends the change to the engine and records its completion callback, in
        // order: index 0 sets the two rules, index 1 clears them.
        controller.applyProfile("work", TWO_RULES, engine);
        ProxyOperationCallback first = (ProxyOperationCallback) engineCallbacks.get(0);
        controller.applyProfile("work", null, engine);
        ProxyOperationCallback second = (ProxyOperationCallback) engineCallbacks.get(1);
        // Confirming the older change does not unblock requests, and a failed confirmation of the
        // newest one keeps them blocked.
        first.onComplete(true);
        assertTrue(controller.profileRequestsBlocked());
        second.onComplete(false);
        assertTrue(controller.profileRequestsBlocked());

        // A third change made and confirmed successfully is now the newest, so requests unblock.
        controller.applyProfile("work", TWO_RULES, engine);
        ((ProxyOperationCallback) engineCallbacks.get(2)).onComplete(true);
        assertFalse(controller.profileRequestsBlocked());
    }

    /** On the system engine profiles and proxy tests are refused, as the facade refuses profiles. */
    @Test
    public void systemEngineRefusesProfilesAndProxyTests() {
        // Under Robolectric, auto mode settles on the system engine, as the next line asserts.
        XbsRuntime.initialize(RuntimeEnvironment.getApplication(), XbsConfig.auto());
        assertEquals(EngineType.SYSTEM, XbsRuntime.getEngineInfo().getEngineType());
        assertThrows(UnsupportedOperationException.class, XbsRuntime::profileStore);
        ProxyTestOptions options = ProxyTestOptions.builder().setUrl("http://localhost/").build();
        // This overload takes no engine argument, so it runs on the runtime's engine set up above.
        assertThrows(UnsupportedOperationException.class,
                () -> ProxyController.getInstance().testProxy(TWO_RULES, options, Runnable::run, callback));
    }
}
