package com.melneza.webkit;

/**
 * One progress report of an initialization: the stage it has reached.
 */
public final class InitializationProgress {
    private final Stage stage;

    public InitializationProgress(Stage stage) {
        this.stage = stage;
    }

    public Stage getStage() {
        return stage;
    }

    public enum Stage {
        VALIDATING_CONFIGURATION,
        CHECKING_LOCAL_KERNEL,
        VERIFYING_LOCAL_KERNEL,
        LOADING_XBS,
        STARTING_XBS,
        STARTING_SYSTEM
    }
}
