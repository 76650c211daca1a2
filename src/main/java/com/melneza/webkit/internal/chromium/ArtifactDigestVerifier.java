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
        byte[] bytes = in.readAllBytes();
        if (bytes.length != size) {
            throw new IOException("artifact of " + bytes.length + " bytes, manifest gives " + size);
        }
        ChromiumEngineFactory.verifyDigest(new ByteArrayInputStream(bytes), hash, "");
        return bytes;
    }
}
