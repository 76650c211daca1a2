package com.melneza.webkit;

/** Returned by observeKernelUpdates; detach stops further notifications. */
public interface KernelUpdateSubscription {
    void detach();
}
