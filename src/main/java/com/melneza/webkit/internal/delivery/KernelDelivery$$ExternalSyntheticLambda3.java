package com.melneza.webkit.internal.delivery;

import java.io.File;

/**
 * The captured file goes first and the loader's file second into readPackage.
 */
public final /* synthetic */ class KernelDelivery$$ExternalSyntheticLambda3 implements FileAccess.FileLoader {
    public final /* synthetic */ File f$0;

    public /* synthetic */ KernelDelivery$$ExternalSyntheticLambda3(File file) {
        this.f$0 = file;
    }

    @Override
    public final Object load(File file) throws Exception {
        return KernelDelivery.readPackage(this.f$0, file);
    }
}
