package com.melneza.webkit.internal;

import android.app.Application;
import android.os.Build;

import com.melneza.webkit.InitializationFailure;

/**
 * Whether this device and process may load a kernel at all. Kernel installs, the kernel process
 * service and status reports consult it.
 */
public final class SecurityChecks {
    private SecurityChecks() {
    }

    /**
     * NONE when a kernel may run here; otherwise the first check that fails.
     */
    public static InitializationFailure failure() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return InitializationFailure.UNSUPPORTED_ANDROID_VERSION;
        }
        return AbiSupport.isSupported() ? InitializationFailure.NONE : InitializationFailure.UNSUPPORTED_ABI;
    }

    public static boolean isReady() {
        return failure() == InitializationFailure.NONE;
    }

    /**
     * Null when the checks pass.
     */
    public static String failureMessage() {
        switch (failure()) {
            case UNSUPPORTED_ANDROID_VERSION:
                return "xbs needs Android 10 or later";
            case UNSUPPORTED_ABI:
                return AbiSupport.getUnsupportedMessage();
            default:
                return null;
        }
    }

    /**
     * The app's other processes are named "package:suffix"; the main one carries no suffix.
     */
    public static boolean isMainProcess() {
        String name = Application.getProcessName();
        return name == null || name.indexOf(':') < 0;
    }
}
