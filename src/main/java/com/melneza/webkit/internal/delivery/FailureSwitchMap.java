package com.melneza.webkit.internal.delivery;

import com.melneza.webkit.InitializationFailure;

// Maps InitializationFailure ordinals to switch case labels.
class FailureSwitchMap {
    /**
     * Indexed by ordinal; entries never assigned stay 0, which matches neither label 1 nor 2.
     */
    static final int[] failureCases = new int[InitializationFailure.values().length];

    static {
        // Each assignment is guarded on its own, so a missing constant skips only its own entry.
        try {
            failureCases[InitializationFailure.KERNEL_SIGNATURE_INVALID.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
            // constant missing at runtime; leave its case unmapped
        }
        try {
            failureCases[InitializationFailure.HASH_MISMATCH.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
            // constant missing at runtime; leave its case unmapped
        }
    }
}
