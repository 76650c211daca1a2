/*
 * Immutable snapshot: each constructor stores its arguments in final fields and the getters return
 * them, with no checks, so growing revisions and an error only on UPDATE_FAILED depend on whoever
 * builds it. Readers order snapshots by comparing revisions; the eight-argument constructor leaves
 * lastUpgradeResult null.
 */
package com.melneza.webkit;

/**
 * One snapshot of the kernel update pipeline. Revisions only grow, so a snapshot with a higher
 * revision is always the newer one.
 */
public final class KernelUpdateStatus {
    /**
     * BrowseExample treats the last three stages as settled and stops waiting at them.
     */
    public enum Stage {
        NOT_STARTED,
        CHECKING_POLICY,
        CHECKING_FOR_UPDATE,
        DOWNLOADING,
        INSTALLING,
        UP_TO_DATE,
        UPDATE_READY,
        UPDATE_FAILED
    }

    private final Stage stage;
    private final long revision;
    private final String operationId;
    private final String installedBuildId;
    private final String targetBuildId;
    /**
     * With totalBytes 2048 and downloadedBytes 512 a reader's ratio is 0.25; totalBytes 0 must be
     * checked before dividing.
     */
    private final long downloadedBytes;
    private final long totalBytes;
    private final KernelUpdateError error;
    /**
     * Outcome of the last kernel switch, carried alongside the current stage.
     */
    private final KernelUpgradeResult lastUpgradeResult;

    public KernelUpdateStatus(Stage stage, long revision, String operationId, String installedBuildId,
            String targetBuildId, long downloadedBytes, long totalBytes, KernelUpdateError error) {
        // Delegates with a null lastUpgradeResult, for statuses with no kernel switch to report.
        this(stage, revision, operationId, installedBuildId, targetBuildId, downloadedBytes, totalBytes,
                error, null);
    }

    public KernelUpdateStatus(Stage stage, long revision, String operationId, String installedBuildId,
            String targetBuildId, long downloadedBytes, long totalBytes, KernelUpdateError error,
            KernelUpgradeResult lastUpgradeResult) {
        this.stage = stage;
        this.revision = revision;
        this.operationId = operationId;
        this.installedBuildId = installedBuildId;
        this.targetBuildId = targetBuildId;
        this.downloadedBytes = downloadedBytes;
        this.totalBytes = totalBytes;
        this.error = error;
        this.lastUpgradeResult = lastUpgradeResult;
    }

    public Stage getStage() {
        return stage;
    }

    public long getRevision() {
        return revision;
    }

    public String getOperationId() {
        return operationId;
    }

    public String getInstalledBuildId() {
        return installedBuildId;
    }

    public String getTargetBuildId() {
        return targetBuildId;
    }

    public long getDownloadedBytes() {
        return downloadedBytes;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    /** Non-null only for UPDATE_FAILED. */
    public KernelUpdateError getError() {
        return error;
    }

    /**
     * Null when the status was built without one, as the eight-argument constructor does.
     */
    public KernelUpgradeResult getLastUpgradeResult() {
        return lastUpgradeResult;
    }
}
