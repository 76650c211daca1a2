package com.melneza.webkit.internal;

/**
 * The life state of one WebView facade and its engine binding: destroyed, failed (left empty by a
 * backend swap that broke past the point of return), suspended during a profile change, switching
 * profile, and claimed as a popup. Used on the main thread only.
 */
public final class ViewBinding {
    /** Made by the library for a profile or a popup rather than by the app's constructors. */
    private final boolean privateView;
    private boolean destroyed;
    private boolean failed;
    private boolean suspended;
    private boolean switching;
    private boolean claimed;
    /** Cleared once anything may have put content or state into the engine (reload, launch, revoke). */
    private boolean pristine = true;

    public ViewBinding(boolean privateView) {
        this.privateView = privateView;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    /** Engine callbacks are delivered only while this is true. */
    public boolean isActive() {
        return !destroyed && !failed && !suspended;
    }

    /** Loads and input need a live binding with no profile switch under way. */
    public boolean isReady() {
        return isActive() && !switching;
    }

    public boolean acceptsTouch() {
        return isReady();
    }

    public boolean suppressesInput() {
        return !isReady();
    }

    /** A view whose backend swap failed has no engine left. A destroyed view is left to its backend. */
    public void ensureUsable() {
        if (failed) {
            throw new IllegalStateException("WebView lost its engine in a failed profile change");
        }
    }

    public void ensureReady() {
        if (!isReady()) {
            throw new IllegalStateException(destroyed ? "WebView is destroyed" : "WebView is not ready");
        }
    }

    /** Guards the settings object, which stays valid as long as the view has an engine. */
    public void requireLive() {
        if (destroyed || failed) {
            throw new IllegalStateException("WebView has no engine");
        }
    }

    public void markDestroyed() {
        destroyed = true;
    }

    public void markFailed() {
        failed = true;
    }

    public void suspend() {
        suspended = true;
    }

    public void resume() {
        suspended = false;
    }

    public boolean isSwitchInProgress() {
        return switching;
    }

    /** Throws IllegalStateException, with the reason as its message, unless a switch may start. */
    public void prepareSwitch() {
        if (destroyed || failed) {
            throw new IllegalStateException("WebView has no engine");
        }
    }

    public void beginSwitch() {
        switching = true;
    }

    public void commitProfileSwitch() {
        switching = false;
    }

    public void rollbackProfileSwitch() {
        switching = false;
    }

    public void invalidateState() {
        pristine = false;
    }

    public void onLaunchDispatched() {
        pristine = false;
    }

    /**
     * Only a live private view that nothing has touched yet can become a popup, and only once. The
     * claim is begun and finished back to back; beginning checks, finishing records it.
     */
    public void beginClaim() {
        if (!privateView || claimed || !pristine || !isActive()) {
            throw new IllegalStateException("WebView cannot be claimed as a popup");
        }
    }

    public void finishClaim() {
        claimed = true;
    }
}
