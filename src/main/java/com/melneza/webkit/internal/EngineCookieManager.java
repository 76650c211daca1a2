package com.melneza.webkit.internal;

import android.webkit.ValueCallback;

/**
 * The cookie store an engine factory hands out. CookieManager forwards to the one of the running
 * engine.
 */
public interface EngineCookieManager {

    void setAcceptCookie(boolean accept);

    boolean acceptCookie();

    void setAcceptThirdPartyCookies(EngineBackend backend, boolean accept);

    boolean acceptThirdPartyCookies(EngineBackend backend);

    void setCookie(String url, String value, ValueCallback<Boolean> callback);

    String getCookie(String url);

    void removeAllCookies(ValueCallback<Boolean> callback);

    void flush();
}
