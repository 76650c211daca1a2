/*
 * Reads the app's own package info with its signing certificates and keeps the package name with
 * one hex SHA-256 digest per APK content signer, which getHashes returns.
 */
package com.melneza.webkit.internal.delivery;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/** The app's package name and the SHA-256 digests of its signing certificates. */
final class SignatureVerifier {
    final String packageName;
    private final List<String> hashes;

    private SignatureVerifier(String packageName, List<String> hashes) {
        this.packageName = packageName;
        this.hashes = hashes;
    }

    static SignatureVerifier forContext(Context context) throws Exception {
        String packageName = context.getPackageName();
        PackageInfo info = context.getPackageManager()
                .getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
        List<String> hashes = new ArrayList<>();
        // With no signing info the list stays empty instead of failing.
        if (info.signingInfo != null) {
            // One digest instance serves every signer, since digest() resets it after each result.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (Signature signature : info.signingInfo.getApkContentsSigners()) {
                hashes.add(SignedManifest.toHex(digest.digest(signature.toByteArray())));
            }
        }
        return new SignatureVerifier(packageName, hashes);
    }

    List<String> getHashes() {
        return hashes;
    }
}
