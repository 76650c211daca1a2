package com.melneza.webkit.internal.delivery;

/** The kernel protocol versions this runtime can load. */
final class KernelProtocols {
    /** Protocol version of the loader contract between this runtime and a kernel. */
    static final int SDK_PROTOCOL = 1;
    /** Highest manifest schema of the kernel's data layout that this runtime reads. */
    static final int MAX_DATA_SCHEMA = 2;

    private KernelProtocols() {
    }

    static boolean supports(int sdkProtocol, int dataSchema) {
        return sdkProtocol == SDK_PROTOCOL && dataSchema >= 1 && dataSchema <= MAX_DATA_SCHEMA;
    }

    /** Schema-1 kernels carry legacy data evidence, readable only for protocol 1 at any build level. */
    static boolean supportsLegacyDataEvidence(int sdkProtocol, int dataSchema, int buildLevel) {
        return sdkProtocol == SDK_PROTOCOL && dataSchema == 1 && buildLevel >= 1;
    }
}
