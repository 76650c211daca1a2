package com.melneza.webkit.internal.delivery;

import android.content.Context;

import java.io.File;
import java.io.IOException;

/**
 * Carries an already caught IOException with the context and name, so reportFailure receives that
 * exception when load runs.
 */
public final /* synthetic */ class KernelDelivery$$ExternalSyntheticLambda6 implements FileAccess.FileLoader {
    public final /* synthetic */ Context f$0;
    public final /* synthetic */ String f$1;
    public final /* synthetic */ IOException f$2;

    public /* synthetic */ KernelDelivery$$ExternalSyntheticLambda6(Context context, String name, IOException exception) {
        this.f$0 = context;
        this.f$1 = name;
        this.f$2 = exception;
    }

    @Override
    public final Object load(File file) throws Exception {
        return KernelDelivery.reportFailure(this.f$0, this.f$1, this.f$2, file);
    }
}
