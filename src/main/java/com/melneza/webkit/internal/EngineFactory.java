package com.melneza.webkit.internal;

import android.content.Context;

import com.melneza.webkit.EngineInfo;
import com.melneza.webkit.InitializationProgress;
import com.melneza.webkit.ProxyCapabilities;
import com.melneza.webkit.ProxyTestOptions;
import com.melneza.webkit.WebView;

import java.util.function.Consumer;

/**
 * One engine implementation as the runtime drives it: prepare (off the main thread), initialize
 * (main thread), commit (off the main thread), then create a backend per WebView. It also hands
 * out the engine's cookie store, profile store and proxy operations.
 */
public interface EngineFactory {

    void prepare(Context context, boolean webContentsDebuggingEnabled, Consumer<InitializationProgress.Stage> progress) throws EngineInitializationException;

    /** Like prepare, for a system-to-xbs activation. */
    void prepareForFirstActivation(Context context, boolean webContentsDebuggingEnabled, Consumer<InitializationProgress.Stage> progress) throws EngineInitializationException;

    void setInitializationProgress(Consumer<InitializationProgress.Stage> progress);

    void initialize(Context context, boolean webContentsDebuggingEnabled) throws EngineInitializationException;

    /** A null override leaves web contents debugging as the engine has it. */
    void initializeWithDebuggingOverride(Context context, Boolean webContentsDebuggingEnabled) throws EngineInitializationException;

    void commitInitialization() throws EngineInitializationException;

    /** True once a failure of this engine can only be recovered by restarting the process. */
    boolean requiresRestartAfterFailure();

    EngineInfo getEngineInfo();

    EngineBackend create(WebView webView) throws EngineInitializationException;

    EngineBackend create(WebView webView, String profileName) throws EngineInitializationException;

    EngineCookieManager getCookieManager();

    EngineProfileStore getProfileStore();

    void setWebContentsDebuggingEnabled(boolean enabled);

    ProxyCapabilities getProxyCapabilities();

    boolean isProxyTestSupported();

    void beginProfileProxyTransition(long generation);

    void setProxyOverride(ProxyOverride override, long generation, ProxyOperationCallback callback);

    void clearProxyOverride(long generation, ProxyOperationCallback callback);

    ProxyTestOperation testProxy(ProxyOverride override, ProxyTestOptions options, ProxyTestCallback callback);
}
