package com.melneza.webkit.internal.delivery;

import java.io.File;

/**
 * The boolean array is passed by reference, so the canRetry flag that handleFailure sets is
 * visible to any other holder of that array.
 */
public final class HandleFailureLoader implements FileAccess.FileLoader {
    public final KernelDelivery.DeliveryJob deliveryJob;
    public final Throwable error;
    public final boolean[] canRetry;

    public HandleFailureLoader(KernelDelivery.DeliveryJob deliveryJob, Throwable error, boolean[] canRetry) {
        this.deliveryJob = deliveryJob;
        this.error = error;
        this.canRetry = canRetry;
    }

    @Override
    public final Object load(File file) throws Exception {
        return KernelDelivery.DeliveryJob.handleFailure(this.deliveryJob, this.error, this.canRetry, file);
    }
}
