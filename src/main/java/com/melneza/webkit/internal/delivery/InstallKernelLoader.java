/*
 * Carries one state change of a DeliveryJob into the delivery lock: load reads the stored
 * DeliveryState under the install root, runs callback on it, saves it, and with a stage also
 * publishes a status.
 */
package com.melneza.webkit.internal.delivery;

import com.melneza.webkit.KernelUpdateError;
import com.melneza.webkit.KernelUpdateStatus;

import java.io.File;

public final class InstallKernelLoader implements FileAccess.FileLoader {
    public final KernelDelivery.DeliveryJob deliveryJob;
    public final KernelDelivery.Callback callback;
    /**
     * Null from deliver, markFailed and verifyHealth, so they only save; kernelUpdateError appears
     * only in a published status.
     */
    public final KernelUpdateStatus.Stage stage;
    public final KernelUpdateError kernelUpdateError;

    public InstallKernelLoader(KernelDelivery.DeliveryJob deliveryJob, KernelDelivery.Callback callback, KernelUpdateStatus.Stage stage, KernelUpdateError kernelUpdateError) {
        this.deliveryJob = deliveryJob;
        this.callback = callback;
        this.stage = stage;
        this.kernelUpdateError = kernelUpdateError;
    }

    @Override
    public final Object load(File file) throws Exception {
        return KernelDelivery.DeliveryJob.installKernel(this.deliveryJob, this.callback, this.stage, this.kernelUpdateError, file);
    }
}
