package com.melneza.webkit.internal;

import android.os.Build;
import android.os.Process;

/**
 * The kernel ships 64-bit native code only, so it loads only into a 64-bit process.
 */
public final class AbiSupport {
    private AbiSupport() {
    }

    public static boolean isSupported() {
        return Process.is64Bit();
    }

    public static String getUnsupportedMessage() {
        return "xbs needs a 64-bit process, device ABIs: " + String.join(",", Build.SUPPORTED_ABIS);
    }
}
