package com.melneza.webkit.internal.delivery;

import com.melneza.webkit.KernelUpdateError;
import com.melneza.webkit.KernelUpdateStatus;

import java.io.File;

/**
 * Callback, stage and error are fixed at construction; load passes the job, then those three, then
 * the file to installKernel, in that order.
 */
public final /* synthetic */ class KernelDelivery$DeliveryJob$$ExternalSyntheticLambda5 implements FileAccess.FileLoader {
    public final /* synthetic */ KernelDelivery.DeliveryJob f$0;
    public final /* synthetic */ KernelDelivery.Callback f$1;
    public final /* synthetic */ KernelUpdateStatus.Stage f$2;
    public final /* synthetic */ KernelUpdateError f$3;

    public /* synthetic */ KernelDelivery$DeliveryJob$$ExternalSyntheticLambda5(KernelDelivery.DeliveryJob deliveryJob, KernelDelivery.Callback callback, KernelUpdateStatus.Stage stage, KernelUpdateError kernelUpdateError) {
        this.f$0 = deliveryJob;
        this.f$1 = callback;
        this.f$2 = stage;
        this.f$3 = kernelUpdateError;
    }

    @Override
    public final Object load(File file) throws Exception {
        return KernelDelivery.DeliveryJob.installKernel(this.f$0, this.f$1, this.f$2, this.f$3, file);
    }
}
