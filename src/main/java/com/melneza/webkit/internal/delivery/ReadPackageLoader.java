/*
 * Lets KernelDelivery.readPackage serve as a FileAccess.FileLoader: load pairs the kernel
 * directory fixed at construction with the file it is given.
 */
package com.melneza.webkit.internal.delivery;

import java.io.File;

public final class ReadPackageLoader implements FileAccess.FileLoader {
    public final File kernelDir;

    public ReadPackageLoader(File kernelDir) {
        this.kernelDir = kernelDir;
    }

    @Override
    public final Object load(File file) throws Exception {
        return KernelDelivery.readPackage(this.kernelDir, file);
    }
}
