package com.melneza.webkit;

/**
 * The decision on a certificate error: proceed loads the page anyway, cancel stops it.
 */
public interface SslErrorHandler {

    void proceed();

    void cancel();
}
