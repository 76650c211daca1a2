package com.melneza.webkit.internal;

import android.content.Context;

/**
 * The AR install screens that a kernel's XR support starts come from the kernel's own classes.
 * The loader of the kernel selected at initialization is kept here for them.
 */
public final class ArCoreInstallActivities {
    private static volatile ClassLoader kernelClassLoader;

    private ArCoreInstallActivities() {
    }

    public static void bindSelectedKernel(Context context, ClassLoader classLoader) {
        kernelClassLoader = classLoader;
    }
}
