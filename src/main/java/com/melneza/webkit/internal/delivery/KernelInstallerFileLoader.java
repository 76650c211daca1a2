package com.melneza.webkit.internal.delivery;

import android.content.Context;

import java.io.File;

/**
 * Fixes the update arguments up front so loadFile needs only the temp file; all fields go
 * unchanged to commitInstall; the locked directory it gets is not needed.
 */
public final class KernelInstallerFileLoader implements KernelInstaller.FileLoader {
    public final File archive;
    public final SignedManifest manifest;
    public final File dexDir;
    public final Context context;
    public final File cacheDir;
    public final String version;
    public final DeliveryManager.DeliveryTask task;

    public KernelInstallerFileLoader(File archive, SignedManifest manifest, File dexDir, Context context, File cacheDir, String version, DeliveryManager.DeliveryTask task) {
        this.archive = archive;
        this.manifest = manifest;
        this.dexDir = dexDir;
        this.context = context;
        this.cacheDir = cacheDir;
        this.version = version;
        this.task = task;
    }

    @Override
    public final Object load(File temp) throws Exception {
        return KernelInstaller.commitInstall(archive, manifest, dexDir, context, cacheDir, version, task);
    }
}
