/*
 * Immutable record of a stopped kernel update: the constructor stores the four values and the
 * getters return them. The failed stage is a KernelUpdateStatus.Stage, so it names the pipeline
 * step, such as DOWNLOADING or INSTALLING, that was running.
 */
package com.melneza.webkit;

/** Why a kernel update stopped, at which stage, and when it will be tried again. */
public final class KernelUpdateError {
    public enum Code {
        NETWORK_ERROR,
        SIGNATURE_INVALID,
        HASH_MISMATCH,
        KERNEL_INCOMPATIBLE,
        STORAGE_ERROR,
        INTERNAL_ERROR
    }

    public enum RecoveryAction {
        RETRY_LATER,
        NEXT_INITIALIZATION,
        NONE
    }

    private final Code code;
    private final KernelUpdateStatus.Stage failedStage;
    private final RecoveryAction recoveryAction;
    private final String diagnosticMessage;

    /**
     * No argument is checked; a null code or stage is stored as given.
     */
    public KernelUpdateError(Code code, KernelUpdateStatus.Stage failedStage, RecoveryAction recoveryAction,
            String diagnosticMessage) {
        this.code = code;
        this.failedStage = failedStage;
        this.recoveryAction = recoveryAction;
        this.diagnosticMessage = diagnosticMessage;
    }

    public Code getCode() {
        return code;
    }

    public KernelUpdateStatus.Stage getFailedStage() {
        return failedStage;
    }

    public RecoveryAction getRecoveryAction() {
        return recoveryAction;
    }

    public String getDiagnosticMessage() {
        return diagnosticMessage;
    }
}
