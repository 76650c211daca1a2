/*
 * Adapts KernelDelivery.listEntries into a FileAccess.FileLoader, so file loading can be delegated
 * to it.
 */
package com.melneza.webkit.internal.delivery;

import java.io.File;

public final class ListEntriesLoader implements FileAccess.FileLoader {
    @Override
    public final Object load(File file) throws Exception {
        // Exceptions from listEntries propagate uncaught to the caller.
        return KernelDelivery.listEntries(file);
    }
}
