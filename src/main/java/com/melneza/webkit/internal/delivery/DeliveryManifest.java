package com.melneza.webkit.internal.delivery;

import com.melneza.webkit.InitializationFailure;

import org.json.JSONObject;

/** The summary of a signed manifest that the delivery state keeps for the installed kernel. */
final class DeliveryManifest {
    private DeliveryManifest() {
    }

    static JSONObject toJson(SignedManifest manifest) throws Exception {
        return new JSONObject()
                .put("name", manifest.name)
                .put("revision", manifest.revision)
                .put("fingerprint", SignedManifest.digestHex(manifest.payload));
    }

    /** The stored summary must name the same kernel and payload as the manifest on disk. */
    static void validate(JSONObject stored, SignedManifest manifest) throws Exception {
        if (!manifest.name.equals(stored.optString("name"))
                || !SignedManifest.digestHex(manifest.payload).equals(stored.optString("fingerprint"))) {
            throw new DeliveryFailure(InitializationFailure.KERNEL_INCOMPATIBLE, "stored manifest differs");
        }
    }
}
