package com.melneza.webkit.internal.delivery;

import android.content.Context;

import java.io.File;

/**
 * Holds the install arguments so the installer can later be called with only the downloaded file,
 * which openFile passes to extractAndInstall with the rest.
 */
public final class KernelInstallerFileOpener implements ModuleInstaller.FileOpener {
    public final Context context;
    public final String kernelName;
    public final String version;
    public final Runnable callback;
    public final DeliveryManager.DeliveryTask task;

    public KernelInstallerFileOpener(Context ctx, String name, String ver, Runnable cb, DeliveryManager.DeliveryTask t) {
        this.context = ctx;
        this.kernelName = name;
        this.version = ver;
        this.callback = cb;
        this.task = t;
    }

    @Override
    public final KernelInstaller.InstallResult openFile(File downloaded) throws Exception {
        return KernelInstaller.extractAndInstall(context, downloaded, kernelName, version, callback, task);
    }
}
