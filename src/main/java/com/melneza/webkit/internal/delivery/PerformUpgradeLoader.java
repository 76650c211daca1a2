/*
 * Binds a context and the firstActivation flag at construction so KernelDelivery.performUpgrade
 * can run as a FileAccess.FileLoader, with the file that load receives as its last argument.
 */
package com.melneza.webkit.internal.delivery;

import android.content.Context;

import java.io.File;

public final class PerformUpgradeLoader implements FileAccess.FileLoader {
    public final Context context;
    public final boolean firstActivation;

    public PerformUpgradeLoader(Context context, boolean firstActivation) {
        this.context = context;
        this.firstActivation = firstActivation;
    }

    @Override
    public final Object load(File file) throws Exception {
        return KernelDelivery.performUpgrade(this.context, this.firstActivation, file);
    }
}
