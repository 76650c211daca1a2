package com.melneza.webkit.internal.delivery;

import android.content.Context;
import android.util.Log;

import java.io.File;

/**
 * Runs when the delivery state names no kernel. Kernel directories found there anyway were
 * extracted but never recorded; installPendingKernels picks them up, so they are only logged.
 */
final class MissingVersionHandler {
    private MissingVersionHandler() {
    }

    static void handle(Context context, File base) throws Exception {
        int unrecorded = FileTreeUtils.listFilteredFiles(base, new DeliveryState()).size();
        if (unrecorded > 0) {
            Log.w("KernelDelivery", unrecorded + " kernel directories without a recorded version");
        }
    }
}
