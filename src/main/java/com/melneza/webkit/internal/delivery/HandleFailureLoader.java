package com.melneza.webkit.internal.delivery;

import java.io.File;

/**
 * The boolean array is passed by reference, so flags that handleFailure sets are visible to any
 * other holder of that array.
 */
public final class HandleFailureLoader implements FileAccess.FileLoader {
    public final KernelDelivery.DeliveryJob deliveryJob;
    public final Throwable error;
    public final boolean[] flags;

    public HandleFailureLoader(KernelDelivery.DeliveryJob deliveryJob, Throwable error, boolean[] flags) {
        this.deliveryJob = deliveryJob;
        this.error = error;
        this.flags = flags;
    }

    @Override
    public final Object load(File file) throws Exception {
        return KernelDelivery.DeliveryJob.handleFailure(this.deliveryJob, this.error, this.flags, file);
    }
}
