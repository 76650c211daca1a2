package com.melneza.webkit.internal.delivery;

import android.content.Context;
import android.content.ContextWrapper;

import java.io.File;

/**
 * The context a kernel runs under: the app's context, with the kernel's class loader and, when the
 * kernel came from an install directory, that directory.
 */
final class ResourceContextWrapper extends ContextWrapper {
    private final ClassLoader classLoader;
    /**
     * Null in processes that got the kernel over a binder.
     */
    final File kernelDir;

    private ResourceContextWrapper(Context base, ClassLoader classLoader, File kernelDir) {
        super(base);
        this.classLoader = classLoader;
        this.kernelDir = kernelDir;
    }

    static ResourceContextWrapper create(Context base, SealedDexLoader kernel, File kernelDir) throws Exception {
        return new ResourceContextWrapper(base, kernel.getLoadedClass().getClassLoader(), kernelDir);
    }

    @Override
    public ClassLoader getClassLoader() {
        return classLoader;
    }

    /**
     * Kernel code that asks for the application context keeps the kernel's loader.
     */
    @Override
    public Context getApplicationContext() {
        return this;
    }
}
