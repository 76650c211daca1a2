/*
 * Puts KernelDelivery.DeliveryJob.switchKernel behind the FileAccess.FileLoader interface: the job
 * and signed manifest are captured at construction, and each load call switches with them and the
 * given file.
 */
package com.melneza.webkit.internal.delivery;

import java.io.File;

public final class SwitchKernelLoader implements FileAccess.FileLoader {
    public final KernelDelivery.DeliveryJob deliveryJob;
    public final SignedManifest signedManifest;

    public SwitchKernelLoader(KernelDelivery.DeliveryJob deliveryJob, SignedManifest signedManifest) {
        this.deliveryJob = deliveryJob;
        this.signedManifest = signedManifest;
    }

    @Override
    public final Object load(File file) throws Exception {
        return KernelDelivery.DeliveryJob.switchKernel(this.deliveryJob, this.signedManifest, file);
    }
}
