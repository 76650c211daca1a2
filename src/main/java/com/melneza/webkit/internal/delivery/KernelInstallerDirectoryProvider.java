/*
 * Supplies FileLockGuard with the directory to lock, resolving it on each get call from
 * KernelInstaller's install root for the stored context.
 */
package com.melneza.webkit.internal.delivery;

import android.content.Context;

import java.io.File;
import java.io.IOException;

public final class KernelInstallerDirectoryProvider implements FileLockGuard.DirectoryProvider {
    public final Context context;

    public KernelInstallerDirectoryProvider(Context ctx) {
        this.context = ctx;
    }

    @Override
    public final File get() throws IOException {
        return KernelInstaller.getInstallRoot(context);
    }
}
