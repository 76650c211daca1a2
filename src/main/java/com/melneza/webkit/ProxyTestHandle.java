package com.melneza.webkit;

/**
 * A running proxy test. Cancelling it delivers CANCELLED unless an outcome came first.
 */
public interface ProxyTestHandle {
    void cancel();
}
