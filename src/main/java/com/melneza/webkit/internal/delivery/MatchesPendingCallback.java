package com.melneza.webkit.internal.delivery;

/**
 * Forwards each DeliveryState to matchesPending on the job captured at construction.
 */
public final class MatchesPendingCallback implements KernelDelivery.Callback {
    public final KernelDelivery.DeliveryJob deliveryJob;

    public MatchesPendingCallback(KernelDelivery.DeliveryJob deliveryJob) {
        this.deliveryJob = deliveryJob;
    }

    @Override
    public final void run(DeliveryState state) {
        KernelDelivery.DeliveryJob.matchesPending(this.deliveryJob, state);
    }
}
