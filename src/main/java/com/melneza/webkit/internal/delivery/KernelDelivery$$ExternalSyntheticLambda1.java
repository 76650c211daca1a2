package com.melneza.webkit.internal.delivery;

import android.content.Context;

import java.io.File;

/**
 * Holds a context and a fixed file; load passes both plus the loader's file to collectNames.
 */
public final /* synthetic */ class KernelDelivery$$ExternalSyntheticLambda1 implements FileAccess.FileLoader {
    public final /* synthetic */ Context f$0;
    public final /* synthetic */ File f$1;

    public /* synthetic */ KernelDelivery$$ExternalSyntheticLambda1(Context context, File file) {
        this.f$0 = context;
        this.f$1 = file;
    }

    @Override
    public final Object load(File file) throws Exception {
        return KernelDelivery.collectNames(this.f$0, this.f$1, file);
    }
}
