package com.melneza.webkit.internal.delivery;

/**
 * Forwards each DeliveryState to notifyStart on the job captured at construction.
 */
public final class NotifyStartCallback implements KernelDelivery.Callback {
    public final KernelDelivery.DeliveryJob deliveryJob;

    public NotifyStartCallback(KernelDelivery.DeliveryJob deliveryJob) {
        this.deliveryJob = deliveryJob;
    }

    @Override
    public final void run(DeliveryState state) {
        KernelDelivery.DeliveryJob.notifyStart(this.deliveryJob, state);
    }
}
