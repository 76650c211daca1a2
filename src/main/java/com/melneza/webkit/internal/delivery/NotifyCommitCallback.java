package com.melneza.webkit.internal.delivery;

/**
 * Forwards each DeliveryState to notifyCommit on the job captured at construction.
 */
public final class NotifyCommitCallback implements KernelDelivery.Callback {
    public final KernelDelivery.DeliveryJob deliveryJob;

    public NotifyCommitCallback(KernelDelivery.DeliveryJob deliveryJob) {
        this.deliveryJob = deliveryJob;
    }

    @Override
    public final void run(DeliveryState state) {
        KernelDelivery.DeliveryJob.notifyCommit(this.deliveryJob, state);
    }
}
