package com.melneza.webkit.internal;

/**
 * A proxy test running inside an engine.
 */
public interface ProxyTestOperation {
    void cancel();
}
