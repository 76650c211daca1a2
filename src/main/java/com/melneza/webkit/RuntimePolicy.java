package com.melneza.webkit;

import com.melneza.webkit.internal.EngineInitializationException;

/**
 * The rules XbsRuntime applies to engine failures.
 */
final class RuntimePolicy {

    private RuntimePolicy() {
    }

    /**
     * The failure an engine reported, or, for anything else, NATIVE_LOAD_FAILED for a linkage
     * error and BROWSER_INITIALIZATION_FAILED otherwise.
     */
    static InitializationFailure classify(Throwable throwable) {
        if (throwable instanceof EngineInitializationException) {
            return ((EngineInitializationException) throwable).getFailure();
        }
        if (throwable instanceof XbsInitializationException) {
            return ((XbsInitializationException) throwable).getFailure();
        }
        if (throwable instanceof LinkageError) {
            return InitializationFailure.NATIVE_LOAD_FAILED;
        }
        return InitializationFailure.BROWSER_INITIALIZATION_FAILED;
    }

    /**
     * Never null: the throwable's message, or its simple class name when it has none.
     */
    static String safeMessage(Throwable throwable) {
        String message = throwable.getMessage();
        return message != null ? message : throwable.getClass().getSimpleName();
    }

    /**
     * A failing xbs engine may be swapped for the system engine only in AUTO mode, before it has
     * created any view, and while it does not need a process restart.
     */
    static boolean canColdFallback(XbsConfig config, boolean xbsFactory, int createdViewCount, boolean requiresRestart) {
        return config != null && config.getEngineMode() == EngineMode.AUTO && xbsFactory
                && createdViewCount == 0 && !requiresRestart;
    }
}
