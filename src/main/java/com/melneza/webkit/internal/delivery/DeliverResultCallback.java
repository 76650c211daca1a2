package com.melneza.webkit.internal.delivery;

/**
 * Binds a job and its signed manifest; each DeliveryState goes to deliverResult together with both of
 * them.
 */
public final class DeliverResultCallback implements KernelDelivery.Callback {
    public final KernelDelivery.DeliveryJob deliveryJob;
    public final SignedManifest signedManifest;

    public DeliverResultCallback(KernelDelivery.DeliveryJob deliveryJob, SignedManifest signedManifest) {
        this.deliveryJob = deliveryJob;
        this.signedManifest = signedManifest;
    }

    @Override
    public final void run(DeliveryState state) throws Exception {
        KernelDelivery.DeliveryJob.deliverResult(this.deliveryJob, this.signedManifest, state);
    }
}
