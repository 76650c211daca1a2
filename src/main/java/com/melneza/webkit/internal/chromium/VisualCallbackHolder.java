package com.melneza.webkit.internal.chromium;

import android.os.SystemClock;
import android.util.Log;

/**
 * Times the kernel's start up to the first frame any engine draws. Only the first visual after
 * start() is logged; abort() drops a pending one.
 */
final class VisualCallbackHolder {
    private String label;
    private long startedAt;
    private boolean pending;

    synchronized void start(String label) {
        this.label = label;
        this.startedAt = SystemClock.elapsedRealtime();
        this.pending = true;
    }

    synchronized void onFirstVisual() {
        if (pending) {
            pending = false;
            Log.i("xbs", label + (SystemClock.elapsedRealtime() - startedAt) + " ms");
        }
    }

    synchronized void abort() {
        pending = false;
    }
}
