/*
 * Runs kernel updates on one shared daemon thread. When given a config, start queues three tasks
 * in order: restoring the saved status, installing pending kernels and one update run. The
 * engine-attached variant instead queues a call that passes the running engine to the delivery
 * manager's onEngineAttached. runUpdate walks the stages from the policy check through download
 * and install, and publishes a status at each step. publish stores each status and hands it to
 * KernelUpdates. The delivery manager and its client are cached per config, and runFetchUpdate
 * reaches the client through that cache.
 */
package com.melneza.webkit.internal.delivery;

import android.content.Context;
import android.util.Log;

import com.melneza.webkit.EngineInfo;
import com.melneza.webkit.KernelDeliveryConfig;
import com.melneza.webkit.KernelUpdateError;
import com.melneza.webkit.KernelUpdateStatus;
import com.melneza.webkit.KernelUpgradeResult;
import com.melneza.webkit.internal.KernelUpdateObservers;
import com.melneza.webkit.internal.KernelUpdates;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The kernel update pipeline: checks policy, asks the control service for a newer kernel,
 * downloads and installs it, and publishes each step as a KernelUpdateStatus.
 */
public final class KernelUpdateManager implements KernelUpdates.UpdateManager {
    private static final String TAG = "KernelUpdates";
    /** One daemon thread, so update runs and engine reports never overlap. */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "kernel-updates");
        thread.setDaemon(true);
        return thread;
    });
    private final KernelUpdateObservers observers;
    /**
     * deliveryConfig, deliveryManager and client are replaced together, under the instance lock in
     * deliveryManager.
     */
    private KernelDeliveryConfig deliveryConfig;
    private DeliveryManager deliveryManager;
    private DeliveryClient client;

    public KernelUpdateManager(KernelUpdateObservers observers) {
        this.observers = observers;
    }

    @Override
    public void start(Context context, KernelDeliveryConfig config) {
        // Without a delivery config there is no control service to ask.
        if (config == null) {
            return;
        }
        // Queued tasks keep only the application context, not the caller's context.
        Context app = context.getApplicationContext();
        // These three tasks are queued back to back on the single thread. So the stored status is
        // reported and pending kernels are installed before the update run asks for a new kernel.
        executor.execute(() -> restoreStatus(app));
        executor.execute(new InstallPendingKernelsTask(app));
        executor.execute(() -> runUpdate(app, config));
    }

    @Override
    public void start(Context context, KernelDeliveryConfig config, EngineInfo runningEngine) {
        Context app = context.getApplicationContext();
        executor.execute(() -> {
            try {
                deliveryManager(app, config).onEngineAttached(runningEngine);
            } catch (Exception | LinkageError e) {
                Log.w(TAG, "engine report not queued", e);
            }
        });
    }

    /** Hands the status an earlier process saved to the observers; one that cannot be read is only logged. */
    private static void restoreStatus(Context context) {
        try {
            // A throw from the store or from reportStatus is only logged.
            KernelUpdates.reportStatus(new KernelUpdateStore(statusDir(context)).loadStatusLocked());
        } catch (Exception e) {
            Log.w(TAG, "stored status not read", e);
        }
    }

    private static File statusDir(Context context) {
        return new File(context.getNoBackupFilesDir(), "kernel-updates");
    }

    /** Built once per config; a new config gets a new manager and client. */
    private synchronized DeliveryManager deliveryManager(Context context, KernelDeliveryConfig config) throws Exception {
        // A config equal to the cached one reuses the manager and client; any other config builds
        // both afresh and becomes the cached config.
        if (deliveryManager == null || !config.equals(deliveryConfig)) {
            client = new DeliveryClient(config);
            deliveryManager = new DeliveryManager(context, config, client);
            deliveryConfig = config;
        }
        return deliveryManager;
    }

    private void runUpdate(Context context, KernelDeliveryConfig config) {
        // A fresh id ties every status of this run together and is sent to the control service as
        // operationId.
        String operationId = UUID.randomUUID().toString();
        // stage holds the last stage reached, so a failure is classified against the step that was
        // running.
        KernelUpdateStatus.Stage stage = KernelUpdateStatus.Stage.CHECKING_POLICY;
        String installed = null;
        String target = null;
        long total = 0L;
        KernelUpgradeResult upgrade = null;
        try {
            try {
                // If this fails, installed and upgrade stay null and the run goes on as if no
                // kernel were installed.
                KernelInstaller.LoadOutcome outcome = KernelInstaller.loadOutcome(context);
                installed = outcome.currentKernel;
                upgrade = outcome.upgrade;
            } catch (Exception | LinkageError e) {
                // No kernel state yet: nothing is installed.
            }
            publish(context, status(stage, operationId, installed, null, 0L, 0L, null, upgrade));
            // A throw from here on lands in the outer catch, which publishes UPDATE_FAILED.
            KernelInstaller.checkInitialized();

            stage = KernelUpdateStatus.Stage.CHECKING_FOR_UPDATE;
            publish(context, status(stage, operationId, installed, null, 0L, 0L, null, upgrade));
            DeliveryManager manager = deliveryManager(context, config);
            // result may be null; the request then sends JSON null as device, otherwise the
            // snapshot copied without its digest.
            DeliveryManager.DeliveryResult result = manager.fetchResult();
            DeliveryClient.DeliveryRequest request = new DeliveryClient.DeliveryRequest(new JSONObject()
                    .put("operationId", operationId)
                    .put("applicationId", config.getApplicationId())
                    .put("channel", config.getChannel())
                    .put("installedBuildId", DeliveryCache.nullToJsonNull(installed))
                    .put("device", result == null ? JSONObject.NULL : DeliveryCache.copyWithoutDigest(result.snapshot)));
            // FetchUpdateSource gets this manager and the same arguments that runFetchUpdate
            // takes.
            ArchiveDownloader downloader = new ArchiveDownloader(
                    new FetchUpdateSource(this, operationId, installed, context, config, request));
            ArchiveRequest archive = downloader.request();
            // A null archive means there is no new offer, so nothing is downloaded and the run
            // ends as UP_TO_DATE with no target.
            if (archive == null) {
                // Reports queued earlier still go out.
                manager.scheduleUpdate();
                stage = KernelUpdateStatus.Stage.UP_TO_DATE;
                publish(context, status(stage, operationId, installed, null, 0L, 0L, null, upgrade));
                return;
            }
            manager.applyResult(result, archive.answer);

            stage = KernelUpdateStatus.Stage.DOWNLOADING;
            target = archive.buildId;
            total = archive.size;
            // From here on target and total are known, so a later failure reports them; downloaded
            // starts at 0.
            publish(context, status(stage, operationId, installed, target, 0L, total, null, upgrade));
            File file = downloader.download(archive, new File(context.getCacheDir(), "kernel-downloads"));
            KernelInstaller.InstallResult installResult;
            try {
                stage = KernelUpdateStatus.Stage.INSTALLING;
                // Installing reports downloaded equal to total, because the whole archive is on
                // disk.
                publish(context, status(stage, operationId, installed, target, total, total, null, upgrade));
                installResult = KernelInstaller.installWithTask(context, file, archive.buildId, null, () -> {
                }, manager.buildRequest(result, archive.answer));
            } finally {
                // The downloaded archive is deleted whether the install returns or throws.
                file.delete();
            }
            // The target shown is the name the installer returned, not archive.buildId.
            publish(context, status(KernelUpdateStatus.Stage.UPDATE_READY, operationId, installed, installResult.name,
                    total, total, null, upgrade));
        } catch (Exception | LinkageError e) {
            Log.w(TAG, "kernel update failed", e);
            // A failed status reports 0 downloaded bytes but keeps total and target as far as the
            // run got. For example, a failure while checking policy gives total 0 and target null.
            publish(context, status(KernelUpdateStatus.Stage.UPDATE_FAILED, operationId, installed, target, 0L,
                    total, KernelDelivery.classify(e, stage), upgrade));
        }
    }

    /** Numbered from the status the observers hold, so the store moves past it. */
    private KernelUpdateStatus status(KernelUpdateStatus.Stage stage, String operationId, String installed,
            String target, long downloaded, long total, KernelUpdateError error, KernelUpgradeResult upgrade) {
        return new KernelUpdateStatus(stage, observers.getStatus().getRevision(), operationId, installed, target,
                downloaded, total, error, upgrade);
    }

    /** Asks the control service for an offer; null when it offers nothing new. */
    static ArchiveRequest runFetchUpdate(KernelUpdateManager manager, String operationId, String installedBuildId,
            Context context, KernelDeliveryConfig config, DeliveryClient.DeliveryRequest request) {
        try {
            manager.deliveryManager(context, config);
            DeliveryClient.Response response = manager.client.fetchUpdate(request);
            // Any status from 200 to 299 passes: 204/100 is 2. A 304 gives 3 and throws with the
            // status and detail.
            if (response.status / 100 != 2) {
                throw new IOException("control service answered " + response.status + " " + response.detail);
            }
            JSONObject body = response.body;
            // optString with a null fallback yields null when buildId is missing.
            String buildId = body.optString("buildId", null);
            // There is no offer when archiveUrl is missing or JSON null, when buildId is missing,
            // or when buildId equals the installed build.
            if (body.isNull("archiveUrl") || buildId == null || buildId.equals(installedBuildId)) {
                return null;
            }
            return new ArchiveRequest(body.getString("archiveUrl"), body.getLong("size"), buildId,
                    new DeliveryRequest(body, config.getApplicationId(), operationId));
        } catch (IOException e) {
            // IOException is rethrown unchecked, and any other exception, such as a JSON error, as
            // IllegalStateException, so callers see only runtime exceptions.
            throw new UncheckedIOException(e);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Saves the status in the status store, which gives it the next revision, and publishes what
     * was saved. When the store fails, the status goes out one revision above the current one.
     */
    static void publish(Context context, KernelUpdateStatus status) {
        KernelUpdateStatus saved;
        try {
            File dir = statusDir(context);
            KernelInstaller.ensureDirectory(dir);
            // The store returns the status as saved, with its assigned revision, and that copy is
            // the one reported.
            saved = new KernelUpdateStore(dir).saveStatus(status);
        } catch (Exception e) {
            Log.w(TAG, "status not stored", e);
            // Fallback revision: if the current status is at revision 7, the unsaved status goes
            // out as 8 with all other fields unchanged.
            saved = new KernelUpdateStatus(status.getStage(), KernelUpdates.getStatus().getRevision() + 1L,
                    status.getOperationId(), status.getInstalledBuildId(), status.getTargetBuildId(),
                    status.getDownloadedBytes(), status.getTotalBytes(), status.getError(),
                    status.getLastUpgradeResult());
        }
        KernelUpdates.reportStatus(saved);
    }
}
