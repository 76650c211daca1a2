package com.melneza.webkit.internal.delivery;

/**
 * Forwards each DeliveryState to notifyFinish on the job captured at construction.
 */
public final class NotifyFinishCallback implements KernelDelivery.Callback {
    public final KernelDelivery.DeliveryJob deliveryJob;

    public NotifyFinishCallback(KernelDelivery.DeliveryJob deliveryJob) {
        this.deliveryJob = deliveryJob;
    }

    @Override
    public final void run(DeliveryState state) {
        KernelDelivery.DeliveryJob.notifyFinish(this.deliveryJob, state);
    }
}
