/*
 * Wraps the install-root housekeeping in a Runnable, so it can run on any thread with the context
 * given at construction.
 */
package com.melneza.webkit.internal.delivery;

import android.content.Context;

/**
 * Runs installPendingKernels with the context captured at construction.
 */
public final class InstallPendingKernelsTask implements Runnable {
    public final Context context;

    public InstallPendingKernelsTask(Context context) {
        this.context = context;
    }

    @Override
    public final void run() {
        // installPendingKernels logs and swallows Exception and LinkageError, so run ends early
        // only on other errors.
        KernelDelivery.installPendingKernels(this.context);
    }
}
