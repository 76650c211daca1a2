package com.melneza.webkit;

/**
 * Why the renderer went away: a crash, or the system reclaiming it at the given priority.
 */
public class RenderProcessGoneDetail {
    private final boolean didCrash;
    private final int rendererPriorityAtExit;

    public RenderProcessGoneDetail(boolean didCrash, int rendererPriorityAtExit) {
        this.didCrash = didCrash;
        this.rendererPriorityAtExit = rendererPriorityAtExit;
    }

    public boolean didCrash() {
        return didCrash;
    }

    /** One of the WebView.RENDERER_PRIORITY_* values. */
    public int rendererPriorityAtExit() {
        return rendererPriorityAtExit;
    }
}
