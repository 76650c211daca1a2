/*
 * Wraps KernelDelivery.reportFailure as a FileAccess.FileLoader, holding the context, name and
 * IOException to report until load supplies the file.
 */
package com.melneza.webkit.internal.delivery;

import android.content.Context;

import java.io.File;
import java.io.IOException;

public final class ReportFailureLoader implements FileAccess.FileLoader {
    public final Context context;
    public final String name;
    public final IOException exception;

    public ReportFailureLoader(Context context, String name, IOException exception) {
        this.context = context;
        this.name = name;
        this.exception = exception;
    }

    @Override
    public final Object load(File file) throws Exception {
        // The stored exception is passed as an argument, not thrown here.
        return KernelDelivery.reportFailure(this.context, this.name, this.exception, file);
    }
}
