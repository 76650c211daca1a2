/*
 * Immutable report of a failed initialization, built once and read through getters. Its stage is
 * an InitializationProgress.Stage, the same stages that progress reports name, so it shows how far
 * initialization got before failing.
 */
package com.melneza.webkit;

/**
 * A failed initialization: what failed, at which stage, and what the app can do about it.
 */
public final class InitializationError {
    private final InitializationFailure failure;
    private final InitializationProgress.Stage stage;
    private final RecoveryAction recoveryAction;
    private final String diagnosticMessage;

    /**
     * Nothing is checked, so any argument may be null.
     */
    public InitializationError(InitializationFailure failure, InitializationProgress.Stage stage, RecoveryAction recoveryAction, String diagnosticMessage) {
        this.failure = failure;
        this.stage = stage;
        this.recoveryAction = recoveryAction;
        this.diagnosticMessage = diagnosticMessage;
    }

    public InitializationFailure getFailure() {
        return failure;
    }

    public InitializationProgress.Stage getStage() {
        return stage;
    }

    public RecoveryAction getRecoveryAction() {
        return recoveryAction;
    }

    public String getDiagnosticMessage() {
        return diagnosticMessage;
    }

    /**
     * The app's next step after a failed initialization; kernel updates have their own
     * RecoveryAction in KernelUpdateError.
     */
    public enum RecoveryAction {
        RETRY,
        FIX_CONFIGURATION,
        RESTART_PROCESS,
        UNSUPPORTED
    }
}
