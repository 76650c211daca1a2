/*
 * Adapts KernelDelivery.collectNames to a FileLoader, so the delivery lock can run it with the
 * install root as its directory.
 */
package com.melneza.webkit.internal.delivery;

import android.content.Context;

import java.io.File;

public final class CollectNamesLoader implements FileAccess.FileLoader {
    public final Context context;
    /**
     * A kernel directory equal to keep is left out of the names; with null, none is.
     */
    public final File keep;

    public CollectNamesLoader(Context context, File keep) {
        this.context = context;
        this.keep = keep;
    }

    @Override
    public final Object load(File file) throws Exception {
        return KernelDelivery.collectNames(this.context, this.keep, file);
    }
}
