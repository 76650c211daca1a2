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
    public final String source;
    public final Runnable extractionGate;
    public final DeliveryManager.DeliveryTask task;

    public KernelInstallerFileOpener(Context context, String kernelName, String source, Runnable extractionGate, DeliveryManager.DeliveryTask task) {
        this.context = context;
        this.kernelName = kernelName;
        this.source = source;
        this.extractionGate = extractionGate;
        this.task = task;
    }

    @Override
    public final KernelInstaller.InstallResult openFile(File downloaded) throws Exception {
        return KernelInstaller.extractAndInstall(context, downloaded, kernelName, source, extractionGate, task);
    }
}
