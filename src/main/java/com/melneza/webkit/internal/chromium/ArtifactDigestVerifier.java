package com.melneza.webkit.internal.chromium;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an artifact whose size and digest the manifest gives, and returns its bytes only if both
 * match.
 */
final class ArtifactDigestVerifier {
    private ArtifactDigestVerifier() {
    }

    static byte[] readVerified(InputStream in, long size, String hash) throws Exception {
        if (size < 0 || size > Integer.MAX_VALUE) {
            throw new SecurityException("artifact size " + size);
        }
        byte[] bytes = new byte[(int) size];
        int filled = 0;
        while (filled < bytes.length) {
            int read = in.read(bytes, filled, bytes.length - filled);
            if (read < 0) {
                throw new IOException("artifact shorter than " + size + " bytes");
            }
            filled += read;
        }
        // One byte more than declared is as wrong as one less.
        if (in.read() >= 0) {
            throw new IOException("artifact longer than " + size + " bytes");
        }
        ChromiumEngineFactory.verifyDigest(new ByteArrayInputStream(bytes), hash, "");
        return bytes;
    }
}
