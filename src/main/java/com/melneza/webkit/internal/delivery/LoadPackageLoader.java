/*
 * Adapts KernelDelivery.loadPackage to the FileAccess.FileLoader interface: the context and name
 * fixed at construction go with each file passed to load.
 */
package com.melneza.webkit.internal.delivery;

import android.content.Context;

import java.io.File;

public final class LoadPackageLoader implements FileAccess.FileLoader {
    public final Context context;
    public final String name;

    public LoadPackageLoader(Context context, String name) {
        this.context = context;
        this.name = name;
    }

    @Override
    public final Object load(File file) throws Exception {
        // Result and exceptions pass through unchanged.
        return KernelDelivery.loadPackage(this.context, this.name, file);
    }
}
