package com.melneza.webkit;

/** How the last kernel switch ended: the new build committed, or the previous one restored. */
public final class KernelUpgradeResult {
    public enum Outcome {
        COMMITTED,
        ROLLED_BACK
    }

    private final Outcome outcome;
    private final String attemptId;
    private final String buildId;
    private final String previousBuildId;
    private final KernelUpdateError error;

    public KernelUpgradeResult(Outcome outcome, String attemptId, String buildId, String previousBuildId,
            KernelUpdateError error) {
        this.outcome = outcome;
        this.attemptId = attemptId;
        this.buildId = buildId;
        this.previousBuildId = previousBuildId;
        this.error = error;
    }

    public Outcome getOutcome() {
        return outcome;
    }

    public String getAttemptId() {
        return attemptId;
    }

    public String getBuildId() {
        return buildId;
    }

    public String getPreviousBuildId() {
        return previousBuildId;
    }

    /** Set when the upgrade was rolled back. */
    public KernelUpdateError getError() {
        return error;
    }
}
