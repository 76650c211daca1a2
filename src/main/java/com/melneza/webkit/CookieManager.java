package com.melneza.webkit;

import android.webkit.ValueCallback;

import com.melneza.webkit.internal.EngineBackend;
import com.melneza.webkit.internal.EngineRouter;

/**
 * Cookies of the running engine. There is one instance per engine session; the calls go to the
 * cookie store of the engine the runtime runs on, so the runtime must be READY.
 */
public final class CookieManager {
    private final EngineRouter router;

    CookieManager(EngineRouter router) {
        this.router = router;
    }

    /** The cookie manager of the runtime's current engine session. */
    public static CookieManager getInstance() {
        return XbsRuntime.cookies(XbsRuntime.defaultSession());
    }

    public void setAcceptCookie(boolean accept) {
        XbsRuntime.cookieManager().setAcceptCookie(accept);
    }

    public boolean acceptCookie() {
        return XbsRuntime.cookieManager().acceptCookie();
    }

    public void setAcceptThirdPartyCookies(WebView webView, boolean accept) {
        XbsRuntime.cookieManager().setAcceptThirdPartyCookies(backendOf(webView), accept);
    }

    public boolean acceptThirdPartyCookies(WebView webView) {
        return XbsRuntime.cookieManager().acceptThirdPartyCookies(backendOf(webView));
    }

    public void setCookie(String url, String value, ValueCallback<Boolean> callback) {
        XbsRuntime.cookieManager().setCookie(url, value, callback);
    }

    public String getCookie(String url) {
        return XbsRuntime.cookieManager().getCookie(url);
    }

    public void removeAllCookies(ValueCallback<Boolean> callback) {
        XbsRuntime.cookieManager().removeAllCookies(callback);
    }

    public void flush() {
        XbsRuntime.cookieManager().flush();
    }

    /** A WebView of another engine session has no say over this session's cookies. */
    private EngineBackend backendOf(WebView webView) {
        if (webView.sessionForCookieManager() != router) {
            throw new IllegalArgumentException("WebView belongs to another engine session");
        }
        return webView.backendForCookieManager();
    }
}
