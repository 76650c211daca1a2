package com.melneza.webkit.internal.delivery;

import java.io.File;

/**
 * Binds a job to its signed manifest; load calls the static switchKernel with the job as first
 * argument.
 */
public final /* synthetic */ class KernelDelivery$DeliveryJob$$ExternalSyntheticLambda0 implements FileAccess.FileLoader {
    public final /* synthetic */ KernelDelivery.DeliveryJob f$0;
    public final /* synthetic */ SignedManifest f$1;

    public /* synthetic */ KernelDelivery$DeliveryJob$$ExternalSyntheticLambda0(KernelDelivery.DeliveryJob deliveryJob, SignedManifest signedManifest) {
        this.f$0 = deliveryJob;
        this.f$1 = signedManifest;
    }

    @Override
    public final Object load(File file) throws Exception {
        return KernelDelivery.DeliveryJob.switchKernel(this.f$0, this.f$1, file);
    }
}
