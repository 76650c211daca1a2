package com.melneza.webkit.internal.delivery;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;

/** First look at a kernel bundle before anything is extracted from it. */
final class BundleValidator {
    private BundleValidator() {
    }

    /**
     * The bundle must be a regular file reached without links, no larger than the manifest's size
     * budget plus the manifest itself, and start with a zip local header.
     */
    static void validate(File bundleFile) throws IOException {
        if (!Files.isRegularFile(bundleFile.toPath(), LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("bundle is not a regular file");
        }
        long length = bundleFile.length();
        if (length < 4 || length > SignedManifest.MAX_TOTAL_SIZE + SignedManifest.MAX_PAYLOAD_SIZE) {
            throw new IOException("bundle size out of range");
        }
        byte[] header = new byte[4];
        try (InputStream in = new FileInputStream(bundleFile)) {
            if (in.read(header) != 4 || header[0] != 'P' || header[1] != 'K' || header[2] != 3 || header[3] != 4) {
                throw new IOException("bundle is not a zip archive");
            }
        }
    }
}
