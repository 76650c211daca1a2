package com.melneza.webkit.internal.delivery;

import java.io.File;
import java.io.IOException;

/** Tells bundles read from a system module (read-only, shared) from the app's own files. */
final class DirectoryGuard {
    private DirectoryGuard() {
    }

    /** True for a bundle that lives in an APEX module; such bundles are staged before extraction. */
    static boolean isApex(File bundleFile) throws IOException {
        return bundleFile.getCanonicalPath().startsWith("/apex/");
    }
}
