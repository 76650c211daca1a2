package com.melneza.webkit;

/**
 * A finished initialization: the engine that runs, and why the preferred engine was not used
 * (NONE when it was).
 */
public final class InitializationResult {
    private final EngineInfo engineInfo;
    private final InitializationFailure fallbackReason;
    private final String diagnosticMessage;

    public InitializationResult(EngineInfo engineInfo, InitializationFailure fallbackReason, String diagnosticMessage) {
        this.engineInfo = engineInfo;
        this.fallbackReason = fallbackReason;
        this.diagnosticMessage = diagnosticMessage;
    }

    public EngineInfo getEngineInfo() {
        return engineInfo;
    }

    public InitializationFailure getFallbackReason() {
        return fallbackReason;
    }

    public String getDiagnosticMessage() {
        return diagnosticMessage;
    }
}
