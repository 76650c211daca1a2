package com.melneza.webkit;

import com.melneza.webkit.internal.EngineFactory;
import com.melneza.webkit.internal.ProxyOperationCallback;
import com.melneza.webkit.internal.ProxyTestSession;

import java.util.concurrent.Executor;

/**
 * Profile proxies on the xbs engine, and proxy tests. The system engine has no proxy support.
 */
public final class ProxyController {
    /**
     * Exactly one of the two is called for each test.
     */
    public interface TestCallback {
        void onSuccess(ProxyTestResponse response);

        void onFailure(ProxyException error);
    }

    private static final ProxyController INSTANCE = new ProxyController();
    /**
     * Numbers each profile proxy change; only the latest one's outcome counts.
     */
    private long transition;
    private boolean requestsBlocked;

    private ProxyController() {
    }

    public static ProxyController getInstance() {
        return INSTANCE;
    }

    /**
     * True from the start of a profile proxy change until the engine confirms it, and after it
     * failed: xbs views then refuse requests rather than send them without the profile's proxy.
     */
    public synchronized boolean profileRequestsBlocked() {
        return requestsBlocked;
    }

    /**
     * Gives the engine the profile's proxy, or clears it when the profile has none.
     */
    void applyProfile(String profile, ProxyConfig config, EngineFactory factory) {
        long id;
        synchronized (this) {
            id = ++transition;
            requestsBlocked = true;
        }
        boolean proxied = config != null;
        if (proxied) {
            // A view falling back to the system engine would load without the proxy.
            XbsRuntime.reserveProxyOperation(factory);
        }
        ProxyOperationCallback done = success -> onTransitionDone(id, success, proxied);
        factory.beginProfileProxyTransition(id);
        if (proxied) {
            factory.setProxyOverride(config, id, done);
        } else {
            factory.clearProxyOverride(id, done);
        }
    }

    /**
     * Once the latest change cleared the proxy, falling back to the system engine is safe again.
     */
    private void onTransitionDone(long id, boolean success, boolean proxied) {
        synchronized (this) {
            if (id != transition) {
                return;
            }
            requestsBlocked = !success;
        }
        if (success && !proxied) {
            XbsRuntime.setProxyFallbackBlocked(false);
        }
    }

    /**
     * Sends the options' request through the config's rules on the engine in use. The outcome
     * reaches the callback on the executor, once. Throws IllegalStateException before the runtime
     * is ready and UnsupportedOperationException on an engine without proxy tests.
     */
    public ProxyTestHandle testProxy(ProxyConfig config, ProxyTestOptions options, Executor executor, TestCallback callback) {
        EngineFactory factory = XbsRuntime.proxyFactory();
        if (factory == null) {
            throw new IllegalStateException("XbsRuntime is not ready");
        }
        return testProxy(factory, config, options, executor, callback);
    }

    ProxyTestHandle testProxy(EngineFactory factory, ProxyConfig config, ProxyTestOptions options, Executor executor, TestCallback callback) {
        if (!factory.isProxyTestSupported()) {
            throw new UnsupportedOperationException("this engine has no proxy tests");
        }
        ProxyTestSession session = new ProxyTestSession(options, executor, callback, ProxyTestResponse::new,
                code -> new ProxyException(code, "proxy test failed: " + code));
        session.start(factory, config);
        return session;
    }
}
