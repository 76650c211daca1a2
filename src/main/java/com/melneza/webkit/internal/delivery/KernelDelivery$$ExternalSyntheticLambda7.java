package com.melneza.webkit.internal.delivery;

import android.content.Context;

/**
 * Runs installPendingKernels with the context captured at construction.
 */
public final /* synthetic */ class KernelDelivery$$ExternalSyntheticLambda7 implements Runnable {
    public final /* synthetic */ Context f$0;

    public /* synthetic */ KernelDelivery$$ExternalSyntheticLambda7(Context context) {
        this.f$0 = context;
    }

    @Override
    public final void run() {
        KernelDelivery.installPendingKernels(this.f$0);
    }
}
