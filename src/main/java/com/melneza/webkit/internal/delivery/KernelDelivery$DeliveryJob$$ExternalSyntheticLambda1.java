package com.melneza.webkit.internal.delivery;

import java.io.File;

/**
 * The boolean array is passed by reference, so flags that handleFailure sets are visible to any
 * other holder of that array.
 */
public final /* synthetic */ class KernelDelivery$DeliveryJob$$ExternalSyntheticLambda1 implements FileAccess.FileLoader {
    public final /* synthetic */ KernelDelivery.DeliveryJob f$0;
    public final /* synthetic */ Throwable f$1;
    public final /* synthetic */ boolean[] f$2;

    public /* synthetic */ KernelDelivery$DeliveryJob$$ExternalSyntheticLambda1(KernelDelivery.DeliveryJob deliveryJob, Throwable error, boolean[] flags) {
        this.f$0 = deliveryJob;
        this.f$1 = error;
        this.f$2 = flags;
    }

    @Override
    public final Object load(File file) throws Exception {
        return KernelDelivery.DeliveryJob.handleFailure(this.f$0, this.f$1, this.f$2, file);
    }
}
