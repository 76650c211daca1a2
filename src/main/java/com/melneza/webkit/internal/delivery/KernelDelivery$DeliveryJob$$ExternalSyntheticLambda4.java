package com.melneza.webkit.internal.delivery;

/**
 * Binds a job and its signed manifest; each Bundle goes to deliverResult together with both of
 * them.
 */
public final /* synthetic */ class KernelDelivery$DeliveryJob$$ExternalSyntheticLambda4 implements KernelDelivery.Callback {
    public final /* synthetic */ KernelDelivery.DeliveryJob f$0;
    public final /* synthetic */ SignedManifest f$1;

    public /* synthetic */ KernelDelivery$DeliveryJob$$ExternalSyntheticLambda4(KernelDelivery.DeliveryJob deliveryJob, SignedManifest signedManifest) {
        this.f$0 = deliveryJob;
        this.f$1 = signedManifest;
    }

    @Override
    public final void run(Bundle2 bundle) throws Exception {
        KernelDelivery.DeliveryJob.deliverResult(this.f$0, this.f$1, bundle);
    }
}
