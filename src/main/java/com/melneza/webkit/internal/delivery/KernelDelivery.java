package com.melneza.webkit.internal.delivery;

import android.content.Context;
import android.util.Log;

import com.melneza.webkit.KernelUpdateError;
import com.melneza.webkit.KernelUpdateStatus;
import com.melneza.webkit.KernelUpgradeResult;

import org.json.JSONException;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Chooses the kernel an engine loads, tries a pending upgrade and commits or rolls it back, and
 * tidies the install root. Every state change runs under the delivery lock.
 */
final class KernelDelivery {
    private static final String TAG = "KernelDelivery";

    private KernelDelivery() {
    }

    interface Callback {
        void run(DeliveryState state) throws Exception;
    }

    /** Picks the kernel to load and claims it; the caller closes the returned job. */
    static DeliveryJob initializeKernel(Context context, boolean firstActivation) throws Exception {
        return (DeliveryJob) KernelInstaller.withDeliveryLock(context,
                new PerformUpgradeLoader(context, firstActivation));
    }

    static DeliveryJob performUpgrade(Context context, boolean firstActivation, File dir) throws Exception {
        DeliveryState state = DeliveryStore.load(context, dir);
        // A switch still marked as running means the process died while trying it, so that
        // kernel is rejected and the committed one is used again.
        if (state.installState != null) {
            rollBack(state, state.installState, KernelUpdateError.Code.INTERNAL_ERROR);
            DeliveryStore.writeBundle(dir, state);
        }
        String name = state.currentKernel;
        String previous = null;
        // A first activation loads the committed kernel; later starts try a pending upgrade.
        if (!firstActivation && state.pendingKernel != null) {
            previous = name;
            name = state.pendingKernel;
        }
        if (name == null) {
            throw new DeliveryFailure(com.melneza.webkit.InitializationFailure.KERNEL_NOT_INSTALLED,
                    "no kernel installed");
        }
        File kernelDir = DeliveryStore.resolveChild(dir, name);
        return new DeliveryJob(context, kernelDir, KernelPackage.acquire(dir, name), name, previous);
    }

    /** Marks a kernel as rejected and records the rolled-back upgrade. */
    private static void rollBack(DeliveryState state, String name, KernelUpdateError.Code code) {
        state.rejectedKernels.add(name);
        if (name.equals(state.pendingKernel)) {
            state.pendingKernel = null;
        }
        state.installState = null;
        recordUpgrade(state, KernelUpgradeResult.Outcome.ROLLED_BACK, name, state.currentKernel, code);
    }

    private static void recordUpgrade(DeliveryState state, KernelUpgradeResult.Outcome outcome, String build,
            String previous, KernelUpdateError.Code code) {
        state.upgradeOutcome = outcome.name();
        state.upgradeAttempt = UUID.randomUUID().toString();
        state.upgradeBuild = build;
        state.upgradePrevious = previous;
        state.upgradeErrorCode = code == null ? null : code.name();
    }

    /** The last upgrade recorded in the state, or null when there was none. */
    static KernelUpgradeResult upgradeResult(DeliveryState state) {
        if (state.upgradeOutcome == null) {
            return null;
        }
        KernelUpdateError error = state.upgradeErrorCode == null ? null
                : new KernelUpdateError(KernelUpdateError.Code.valueOf(state.upgradeErrorCode),
                        KernelUpdateStatus.Stage.INSTALLING, KernelUpdateError.RecoveryAction.NEXT_INITIALIZATION,
                        null);
        return new KernelUpgradeResult(KernelUpgradeResult.Outcome.valueOf(state.upgradeOutcome),
                state.upgradeAttempt, state.upgradeBuild, state.upgradePrevious, error);
    }

    /**
     * Sorts a failure into the public error codes. Network trouble is retried later; everything
     * else waits for the next initialization.
     */
    static KernelUpdateError classify(Throwable error, KernelUpdateStatus.Stage stage) {
        Throwable cause = error instanceof UncheckedIOException ? error.getCause() : error;
        KernelUpdateError.Code code;
        if (cause instanceof DeliveryFailure) {
            switch (FailureSwitchMap.failureCases[((DeliveryFailure) cause).failure.ordinal()]) {
                case 1:
                    code = KernelUpdateError.Code.SIGNATURE_INVALID;
                    break;
                case 2:
                    code = KernelUpdateError.Code.HASH_MISMATCH;
                    break;
                default:
                    code = KernelUpdateError.Code.KERNEL_INCOMPATIBLE;
            }
        } else if (cause instanceof GeneralSecurityException) {
            // The maker's key or signature could not be checked.
            code = KernelUpdateError.Code.SIGNATURE_INVALID;
        } else if (cause instanceof SecurityException || cause instanceof JSONException) {
            code = KernelUpdateError.Code.KERNEL_INCOMPATIBLE;
        } else if (cause instanceof IOException) {
            code = stage == KernelUpdateStatus.Stage.CHECKING_FOR_UPDATE
                    || stage == KernelUpdateStatus.Stage.DOWNLOADING
                    ? KernelUpdateError.Code.NETWORK_ERROR : KernelUpdateError.Code.STORAGE_ERROR;
        } else {
            code = KernelUpdateError.Code.INTERNAL_ERROR;
        }
        KernelUpdateError.RecoveryAction action = code == KernelUpdateError.Code.NETWORK_ERROR
                ? KernelUpdateError.RecoveryAction.RETRY_LATER : KernelUpdateError.RecoveryAction.NEXT_INITIALIZATION;
        return new KernelUpdateError(code, stage, action, cause.getClass().getSimpleName() + ": " + cause.getMessage());
    }

    /**
     * Housekeeping of the install root: removes left-over temporary directories, then records
     * kernel directories that were extracted but never recorded, or rejects them when unreadable.
     */
    static void installPendingKernels(Context context) {
        try {
            @SuppressWarnings("unchecked")
            List<File> stale = (List<File>) KernelInstaller.withDeliveryLock(context,
                    new ListEntriesLoader());
            for (File dir : stale) {
                FileTreeUtils.deleteRecursively(dir.getParentFile(), dir);
            }
            @SuppressWarnings("unchecked")
            List<String> names = (List<String>) KernelInstaller.withDeliveryLock(context,
                    new CollectNamesLoader(context, null));
            for (String name : names) {
                File kernelDir = (File) KernelInstaller.withDeliveryLock(context,
                        new FindPackageLoader(context, name));
                try {
                    KernelInstaller.withDeliveryLock(context, new ReadPackageLoader(kernelDir));
                    KernelInstaller.withDeliveryLock(context, new LoadPackageLoader(context, name));
                } catch (IOException e) {
                    KernelInstaller.withDeliveryLock(context,
                            new ReportFailureLoader(context, name, e));
                }
            }
        } catch (Exception | LinkageError e) {
            Log.w(TAG, "pending kernels not installed", e);
        }
    }

    /** Temporary directories under the install root. */
    static Object listEntries(File dir) throws IOException {
        return FileTreeUtils.listMatchingFiles(dir);
    }

    /** Names of kernel directories the state does not know, except the one in keep. */
    static Object collectNames(Context context, File keep, File dir) throws Exception {
        List<String> names = new ArrayList<>();
        for (File file : FileTreeUtils.listFilteredFiles(dir, DeliveryStore.load(context, dir))) {
            if (!file.equals(keep)) {
                names.add(file.getName());
            }
        }
        return names;
    }

    static Object findPackage(Context context, String name, File dir) throws IOException {
        return DeliveryStore.resolveChild(dir, name);
    }

    /** Reads and verifies the manifest of an unrecorded kernel directory. */
    static Object readPackage(File kernelDir, File dir) throws Exception {
        SignedManifest manifest = KernelInstaller.readVerifiedManifest(kernelDir);
        if (!manifest.name.equals(kernelDir.getName())) {
            throw new IOException("kernel directory holds another kernel");
        }
        KernelInstaller.verifyEntries(kernelDir, manifest);
        return manifest;
    }

    /** Records a verified kernel directory as installed and activates it. */
    static Object loadPackage(Context context, String name, File dir) throws Exception {
        DeliveryState state = DeliveryStore.load(context, dir);
        boolean accepted = state.recordInstall(name, "pending", DeliveryStore.getSettingsVersion(context),
                android.os.SystemClock.elapsedRealtime());
        if (!accepted || !state.activate(name)) {
            state.rejectedKernels.add(name);
        }
        DeliveryStore.writeBundle(dir, state);
        return null;
    }

    static Object reportFailure(Context context, String name, IOException failure, File dir) throws Exception {
        Log.w(TAG, "kernel directory rejected", failure);
        DeliveryState state = DeliveryStore.load(context, dir);
        state.rejectedKernels.add(name);
        DeliveryStore.writeBundle(dir, state);
        return null;
    }

    /**
     * One kernel load as the engine runs it: prepare checks the manifest, markFailed records the
     * attempt, and complete or rollback settles a pending upgrade.
     */
    static final class DeliveryJob implements Closeable {
        final Context context;
        final File kernelDir;
        final String kernelName;
        /** The committed kernel when this job tries a pending upgrade, else null. */
        final String previousKernel;
        private final KernelPackage handle;
        /** The kernel's dex file, known once prepare has seen the manifest. */
        File dexFile;
        private volatile boolean done;
        private volatile Throwable failure;

        DeliveryJob(Context context, File kernelDir, KernelPackage handle, String kernelName, String previousKernel) {
            this.context = context;
            this.kernelDir = kernelDir;
            this.handle = handle;
            this.kernelName = kernelName;
            this.previousKernel = previousKernel;
        }

        void prepare(SignedManifest manifest) throws Exception {
            KernelInstaller.withDeliveryLock(context, new SwitchKernelLoader(this, manifest));
            for (SignedManifest.FileEntry entry : manifest.entries.values()) {
                if (entry.path.endsWith(".dex")) {
                    dexFile = new File(kernelDir, entry.path);
                    break;
                }
            }
        }

        /** The manifest must name this job's kernel, and that kernel must not be rejected. */
        static Object switchKernel(DeliveryJob job, SignedManifest manifest, File dir) throws Exception {
            if (!job.kernelName.equals(manifest.name)) {
                throw new SecurityException("manifest names another kernel");
            }
            if (DeliveryStore.load(job.context, dir).rejectedKernels.contains(job.kernelName)) {
                throw new DeliveryFailure(com.melneza.webkit.InitializationFailure.KERNEL_INCOMPATIBLE,
                        "kernel was rejected");
            }
            return null;
        }

        void deliver(SignedManifest manifest) throws Exception {
            installKernel(this, new DeliverResultCallback(this, manifest), null, null);
        }

        static void deliverResult(DeliveryJob job, SignedManifest manifest, DeliveryState state) throws Exception {
            state.manifestJson = DeliveryManifest.toJson(manifest);
        }

        /** Records the upgrade as running before kernel code runs, so a crash rolls it back. */
        void markFailed() throws Exception {
            installKernel(this, new NotifyStartCallback(this), null, null);
        }

        static void notifyStart(DeliveryJob job, DeliveryState state) {
            if (job.previousKernel != null) {
                state.installState = job.kernelName;
            }
        }

        /** The engine drew its first frame: a pending upgrade is committed. */
        void finish() throws Exception {
            if (!done) {
                complete();
            }
        }

        void complete() throws Exception {
            if (previousKernel != null) {
                installKernel(this, new NotifyCommitCallback(this),
                        KernelUpdateStatus.Stage.UP_TO_DATE, null);
            }
            done = true;
        }

        static void notifyCommit(DeliveryJob job, DeliveryState state) {
            state.currentKernel = job.kernelName;
            if (job.kernelName.equals(state.pendingKernel)) {
                state.pendingKernel = null;
            }
            state.installState = null;
            recordUpgrade(state, KernelUpgradeResult.Outcome.COMMITTED, job.kernelName, job.previousKernel, null);
        }

        void rollback() throws Exception {
            installKernel(this, new NotifyFinishCallback(this),
                    KernelUpdateStatus.Stage.UPDATE_FAILED,
                    classify(failure == null ? new IllegalStateException("rolled back") : failure,
                            KernelUpdateStatus.Stage.INSTALLING));
            done = true;
        }

        static void notifyFinish(DeliveryJob job, DeliveryState state) {
            if (job.previousKernel != null) {
                rollBack(state, job.kernelName, classify(job.failure == null
                        ? new IllegalStateException("rolled back") : job.failure,
                        KernelUpdateStatus.Stage.INSTALLING).getCode());
            }
            state.installState = null;
        }

        /** A failure recorded before the job settled rolls the upgrade back. */
        void handleCrash() throws Exception {
            if (failure != null && !done) {
                rollback();
            }
        }

        void verifyHealth() throws Exception {
            if (failure != null) {
                throw new IllegalStateException("kernel load failed", failure);
            }
            installKernel(this, new MatchesPendingCallback(this), null, null);
        }

        /** The state must still name this job's kernel, as current or as the one being tried. */
        static void matchesPending(DeliveryJob job, DeliveryState state) {
            if (!job.kernelName.equals(state.currentKernel) && !job.kernelName.equals(state.pendingKernel)) {
                throw new IllegalStateException("kernel no longer selected");
            }
        }

        /**
         * Returns true when a retry can load another kernel: a failed upgrade falls back to the
         * committed kernel, and a damaged committed kernel to a pending one.
         */
        boolean handleFailure(Throwable error) throws Exception {
            failure = error;
            boolean[] canRetry = new boolean[1];
            KernelInstaller.withDeliveryLock(context, new HandleFailureLoader(this, error, canRetry));
            return canRetry[0];
        }

        static Object handleFailure(DeliveryJob job, Throwable error, boolean[] canRetry, File dir) throws Exception {
            DeliveryState state = DeliveryStore.load(job.context, dir);
            KernelUpdateError.Code code = classify(error, KernelUpdateStatus.Stage.INSTALLING).getCode();
            if (job.previousKernel != null) {
                rollBack(state, job.kernelName, code);
                job.done = true;
                canRetry[0] = true;
            } else if (code == KernelUpdateError.Code.SIGNATURE_INVALID || code == KernelUpdateError.Code.HASH_MISMATCH) {
                state.rejectedKernels.add(job.kernelName);
                state.currentKernel = state.pendingKernel;
                state.pendingKernel = null;
                canRetry[0] = state.currentKernel != null;
            } else {
                return null;
            }
            DeliveryStore.writeBundle(dir, state);
            return null;
        }

        /**
         * Applies callback to the stored state and saves it; with a stage, the outcome is also
         * published as a kernel update status.
         */
        static Object installKernel(DeliveryJob job, Callback callback, KernelUpdateStatus.Stage stage,
                KernelUpdateError error, File dir) throws Exception {
            DeliveryState state = DeliveryStore.load(job.context, dir);
            callback.run(state);
            DeliveryStore.writeBundle(dir, state);
            if (stage != null) {
                KernelUpdateManager.publish(job.context, new KernelUpdateStatus(stage,
                        com.melneza.webkit.internal.KernelUpdates.getStatus().getRevision(), null,
                        state.currentKernel, job.kernelName, 0L, 0L, error, upgradeResult(state)));
            }
            return null;
        }

        private static void installKernel(DeliveryJob job, Callback callback, KernelUpdateStatus.Stage stage,
                KernelUpdateError error) throws Exception {
            KernelInstaller.withDeliveryLock(job.context,
                    new InstallKernelLoader(job, callback, stage, error));
        }

        boolean isDone() {
            return done;
        }

        boolean hasKernelDir() {
            return kernelDir != null;
        }

        @Override
        public void close() throws IOException {
            handle.close();
        }
    }
}
