/*
 * Adapts KernelDelivery.findPackage to a FileLoader, so that under the delivery lock it resolves
 * the directory of the named kernel inside the install root.
 */
package com.melneza.webkit.internal.delivery;

import android.content.Context;

import java.io.File;

public final class FindPackageLoader implements FileAccess.FileLoader {
    public final Context context;
    public final String name;

    public FindPackageLoader(Context context, String name) {
        this.context = context;
        this.name = name;
    }

    @Override
    public final Object load(File file) throws Exception {
        return KernelDelivery.findPackage(this.context, this.name, file);
    }
}
