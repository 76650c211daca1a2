package com.melneza.webkit.internal.delivery;

import android.content.Context;

import java.io.File;

/**
 * Binds a context and a flag so each load forwards them, with the file, to performUpgrade.
 */
public final /* synthetic */ class KernelDelivery$$ExternalSyntheticLambda0 implements FileAccess.FileLoader {
    public final /* synthetic */ Context f$0;
    public final /* synthetic */ boolean f$1;

    public /* synthetic */ KernelDelivery$$ExternalSyntheticLambda0(Context context, boolean flag) {
        this.f$0 = context;
        this.f$1 = flag;
    }

    @Override
    public final Object load(File file) throws Exception {
        return KernelDelivery.performUpgrade(this.f$0, this.f$1, file);
    }
}
