/*
 * Wraps a delivery job so that its rollback() call can run as a
 * DynamicEngineFactory.ThrowingRunnable, and any exception from rollback() passes straight out of
 * run().
 */
package com.melneza.webkit.internal.delivery;

/** Forwards to {@link com.melneza.webkit.internal.delivery.KernelDelivery.DeliveryJob#rollback()}. */
public final class RollbackTask implements DynamicEngineFactory.ThrowingRunnable {
    public final com.melneza.webkit.internal.delivery.KernelDelivery.DeliveryJob job;

    public RollbackTask(com.melneza.webkit.internal.delivery.KernelDelivery.DeliveryJob job) {
        this.job = job;
    }

    @Override
    public final void run() throws Exception {
        job.rollback();
    }
}
