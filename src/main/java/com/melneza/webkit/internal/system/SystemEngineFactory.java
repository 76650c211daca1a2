/*
 * Fits the platform android.webkit.WebView into the library's EngineFactory contract. The
 * lifecycle hooks (prepare, first activation, progress, commit) are empty. Initialization only
 * touches the process-wide web contents debugging switch. create builds a fresh SystemWebEngine
 * for the given facade whether or not a profile name is passed. Cookie calls go through one
 * SystemCookieManager to the platform's singleton store. Profile and proxy operations throw
 * UnsupportedOperationException, while isProxyTestSupported answers false so callers can check
 * before calling testProxy.
 */
package com.melneza.webkit.internal.system;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.webkit.ValueCallback;

import com.melneza.webkit.EngineInfo;
import com.melneza.webkit.EngineType;
import com.melneza.webkit.InitializationProgress;
import com.melneza.webkit.ProxyCapabilities;
import com.melneza.webkit.ProxyTestOptions;
import com.melneza.webkit.WebView;
import com.melneza.webkit.internal.EngineBackend;
import com.melneza.webkit.internal.EngineCookieManager;
import com.melneza.webkit.internal.EngineFactory;
import com.melneza.webkit.internal.EngineProfileStore;
import com.melneza.webkit.internal.ProxyOperationCallback;
import com.melneza.webkit.internal.ProxyOverride;
import com.melneza.webkit.internal.ProxyTestCallback;
import com.melneza.webkit.internal.ProxyTestOperation;

import java.util.function.Consumer;

/**
 * The engine on the platform's android.webkit.WebView: nothing to download or load, one
 * SystemWebEngine per WebView, the platform cookie store, and no profiles or proxies.
 */
public final class SystemEngineFactory implements EngineFactory {
    /**
     * One manager per factory. It holds no state of its own, so every instance reaches the same
     * platform store.
     */
    private final EngineCookieManager cookieManager = new SystemCookieManager();

    /**
     * Empty, so the progress consumer is never called and no stage is reported.
     */
    @Override
    public void prepare(Context context, boolean webContentsDebuggingEnabled, Consumer<InitializationProgress.Stage> progress) {
    }

    @Override
    public void prepareForFirstActivation(Context context, boolean webContentsDebuggingEnabled, Consumer<InitializationProgress.Stage> progress) {
    }

    @Override
    public void setInitializationProgress(Consumer<InitializationProgress.Stage> progress) {
    }

    @Override
    public void initialize(Context context, boolean webContentsDebuggingEnabled) {
        // The primitive flag is boxed to a non-null Boolean, so this path always applies the
        // debugging switch.
        initializeWithDebuggingOverride(context, webContentsDebuggingEnabled);
    }

    @Override
    public void initializeWithDebuggingOverride(Context context, Boolean webContentsDebuggingEnabled) {
        // Null leaves the current setting alone. true or false is applied through the static
        // platform call, which affects every platform WebView in the process.
        if (webContentsDebuggingEnabled != null) {
            android.webkit.WebView.setWebContentsDebuggingEnabled(webContentsDebuggingEnabled);
        }
    }

    @Override
    public void commitInitialization() {
    }

    @Override
    public boolean requiresRestartAfterFailure() {
        // Constant false, whatever happened during initialization.
        return false;
    }

    /**
     * The WebView provider package and its version where the platform names one (API 26 and
     * later), else the platform's own.
     */
    @Override
    public EngineInfo getEngineInfo() {
        // getCurrentWebViewPackage exists only from API 26 (O), so below that provider stays null.
        // The platform can also return null on newer releases, and that case takes the fallback
        // too.
        PackageInfo provider = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? android.webkit.WebView.getCurrentWebViewPackage() : null;
        if (provider != null) {
            return new EngineInfo(EngineType.SYSTEM, provider.packageName, provider.versionName, null);
        }
        // The fallback reports the fixed package name android.webkit and the Android release
        // string as the version, for example "7.1" on a 7.1 device.
        return new EngineInfo(EngineType.SYSTEM, "android.webkit", Build.VERSION.RELEASE, null);
    }

    @Override
    public EngineBackend create(WebView webView) {
        return new SystemWebEngine(webView);
    }

    @Override
    public EngineBackend create(WebView webView, String profileName) {
        // The profile name is ignored here: the view gets the same kind of engine as the
        // one-argument create.
        return new SystemWebEngine(webView);
    }

    @Override
    public EngineCookieManager getCookieManager() {
        return cookieManager;
    }

    @Override
    public EngineProfileStore getProfileStore() {
        // Throws instead of returning an empty store.
        // ProxyControllerTest.systemEngineRefusesProfilesAndProxyTests expects this exception
        // through XbsRuntime.profileStore.
        throw new UnsupportedOperationException("The system engine has no profiles");
    }

    @Override
    public void setWebContentsDebuggingEnabled(boolean enabled) {
        android.webkit.WebView.setWebContentsDebuggingEnabled(enabled);
    }

    @Override
    public ProxyCapabilities getProxyCapabilities() {
        throw new UnsupportedOperationException("The system engine has no proxies");
    }

    @Override
    public boolean isProxyTestSupported() {
        // Answers false instead of throwing, which lets a caller ask before calling testProxy,
        // which does throw.
        return false;
    }

    @Override
    public void beginProfileProxyTransition(long generation) {
    }

    @Override
    public void setProxyOverride(ProxyOverride override, long generation, ProxyOperationCallback callback) {
        throw new UnsupportedOperationException("The system engine has no proxies");
    }

    @Override
    public void clearProxyOverride(long generation, ProxyOperationCallback callback) {
        throw new UnsupportedOperationException("The system engine has no proxies");
    }

    @Override
    public ProxyTestOperation testProxy(ProxyOverride override, ProxyTestOptions options, ProxyTestCallback callback) {
        throw new UnsupportedOperationException("The system engine has no proxies");
    }

    /**
     * The platform's process-wide cookie store.
     */
    private static final class SystemCookieManager implements EngineCookieManager {

        /**
         * Looked up on each call. getInstance returns the process-wide platform singleton.
         */
        private static android.webkit.CookieManager platform() {
            return android.webkit.CookieManager.getInstance();
        }

        private static android.webkit.WebView viewOf(EngineBackend backend) {
            // The cast requires a backend created by this factory. Any other EngineBackend throws
            // ClassCastException here.
            return ((SystemWebEngine) backend).getPlatformWebView();
        }

        @Override
        public void setAcceptCookie(boolean accept) {
            platform().setAcceptCookie(accept);
        }

        @Override
        public boolean acceptCookie() {
            return platform().acceptCookie();
        }

        @Override
        public void setAcceptThirdPartyCookies(EngineBackend backend, boolean accept) {
            // Third-party cookie acceptance is set per platform WebView, so the backend is
            // unwrapped to its view. The other methods act on the whole store.
            platform().setAcceptThirdPartyCookies(viewOf(backend), accept);
        }

        @Override
        public boolean acceptThirdPartyCookies(EngineBackend backend) {
            return platform().acceptThirdPartyCookies(viewOf(backend));
        }

        @Override
        public void setCookie(String url, String value, ValueCallback<Boolean> callback) {
            // The callback is handed straight to the platform, which reports on it whether the
            // cookie was set.
            platform().setCookie(url, value, callback);
        }

        @Override
        public String getCookie(String url) {
            return platform().getCookie(url);
        }

        @Override
        public void removeAllCookies(ValueCallback<Boolean> callback) {
            platform().removeAllCookies(callback);
        }

        @Override
        public void flush() {
            // Asks the platform to write its in-memory cookies to persistent storage.
            platform().flush();
        }
    }
}
