package com.melneza.webkit.internal;

import com.melneza.webkit.ProxyConfig;

/**
 * The profiles an engine keeps. Only engines with profiles (xbs) hand one out.
 */
public interface EngineProfileStore {
    /**
     * Null when the profile has no proxy, so its requests go direct.
     */
    ProxyConfig getProxyConfig(String profile);
}
