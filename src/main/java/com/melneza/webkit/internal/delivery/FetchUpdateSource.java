/*
 * Stores every argument that KernelUpdateManager.runFetchUpdate needs, so that an
 * ArchiveDownloader can get the ArchiveRequest later through getArchive(). Nothing is cached: each
 * getArchive() call runs runFetchUpdate again with the same stored manager, ids, context, config
 * and request.
 */
package com.melneza.webkit.internal.delivery;

import android.content.Context;

import com.melneza.webkit.KernelDeliveryConfig;

/** Supplies an {@link ArchiveRequest} through {@link KernelUpdateManager#runFetchUpdate}. */
public final class FetchUpdateSource implements ArchiveDownloader.ArchiveSource {
    public final KernelUpdateManager manager;
    public final String operationId;
    public final String installedBuildId;
    public final Context context;
    public final KernelDeliveryConfig config;
    public final DeliveryClient.DeliveryRequest request;

    public FetchUpdateSource(KernelUpdateManager manager, String operationId, String installedBuildId,
            Context context, KernelDeliveryConfig config, DeliveryClient.DeliveryRequest request) {
        this.manager = manager;
        this.operationId = operationId;
        this.installedBuildId = installedBuildId;
        this.context = context;
        this.config = config;
        this.request = request;
    }

    @Override
    public final ArchiveRequest getArchive() {
        // Whatever runFetchUpdate returns or throws reaches the caller unchanged.
        return KernelUpdateManager.runFetchUpdate(manager, operationId, installedBuildId, context, config, request);
    }
}
