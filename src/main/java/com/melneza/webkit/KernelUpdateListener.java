package com.melneza.webkit;

/** Receives kernel update statuses, each with a higher revision than the one before. */
public interface KernelUpdateListener {
    void onStatusChanged(KernelUpdateStatus status);
}
