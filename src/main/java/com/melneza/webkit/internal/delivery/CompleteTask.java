/*
 * Wraps a delivery job so that its complete() call can run as a
 * DynamicEngineFactory.ThrowingRunnable, and any exception from complete() passes straight out of
 * run().
 */
package com.melneza.webkit.internal.delivery;

/** Forwards to {@link com.melneza.webkit.internal.delivery.KernelDelivery.DeliveryJob#complete()}. */
public final class CompleteTask implements DynamicEngineFactory.ThrowingRunnable {
    public final com.melneza.webkit.internal.delivery.KernelDelivery.DeliveryJob job;

    public CompleteTask(com.melneza.webkit.internal.delivery.KernelDelivery.DeliveryJob job) {
        this.job = job;
    }

    @Override
    public final void run() throws Exception {
        job.complete();
    }
}
