package com.melneza.webkit;

/**
 * What an engine's proxy support covers. Engines hand it out through their factory.
 */
public final class ProxyCapabilities {
}
