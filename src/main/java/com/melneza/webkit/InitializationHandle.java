package com.melneza.webkit;

/**
 * Returned by an asynchronous initialize. Detaching drops the callback: it is called no more.
 */
public interface InitializationHandle {

    void detach();
}
