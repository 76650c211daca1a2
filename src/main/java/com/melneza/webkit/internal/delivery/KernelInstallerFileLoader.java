package com.melneza.webkit.internal.delivery;

import android.content.Context;

import java.io.File;

/**
 * Fixes the update arguments up front; all fields go unchanged to commitInstall, and the locked
 * directory that load gets is not needed.
 */
public final class KernelInstallerFileLoader implements KernelInstaller.FileLoader {
    public final File installedDir;
    public final SignedManifest manifest;
    public final File tempDir;
    public final Context context;
    public final File rootDir;
    public final String source;
    public final DeliveryManager.DeliveryTask task;

    public KernelInstallerFileLoader(File installedDir, SignedManifest manifest, File tempDir, Context context, File rootDir, String source, DeliveryManager.DeliveryTask task) {
        this.installedDir = installedDir;
        this.manifest = manifest;
        this.tempDir = tempDir;
        this.context = context;
        this.rootDir = rootDir;
        this.source = source;
        this.task = task;
    }

    @Override
    public final Object load(File dir) throws Exception {
        return KernelInstaller.commitInstall(installedDir, manifest, tempDir, context, rootDir, source, task);
    }
}
