package com.melneza.webkit.internal.delivery;

/**
 * Forwards each Bundle to notifyFinish on the job captured at construction.
 */
public final /* synthetic */ class KernelDelivery$DeliveryJob$$ExternalSyntheticLambda6 implements KernelDelivery.Callback {
    public final /* synthetic */ KernelDelivery.DeliveryJob f$0;

    public /* synthetic */ KernelDelivery$DeliveryJob$$ExternalSyntheticLambda6(KernelDelivery.DeliveryJob deliveryJob) {
        this.f$0 = deliveryJob;
    }

    @Override
    public final void run(Bundle2 bundle) {
        KernelDelivery.DeliveryJob.notifyFinish(this.f$0, bundle);
    }
}
