package com.melneza.webkit.internal.delivery;

import android.content.Context;

import java.io.File;

/**
 * Context and name are fixed at construction; each load hands them with the file to loadPackage.
 */
public final /* synthetic */ class KernelDelivery$$ExternalSyntheticLambda5 implements FileAccess.FileLoader {
    public final /* synthetic */ Context f$0;
    public final /* synthetic */ String f$1;

    public /* synthetic */ KernelDelivery$$ExternalSyntheticLambda5(Context context, String name) {
        this.f$0 = context;
        this.f$1 = name;
    }

    @Override
    public final Object load(File file) throws Exception {
        return KernelDelivery.loadPackage(this.f$0, this.f$1, file);
    }
}
