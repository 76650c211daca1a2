package com.melneza.webkit.internal;

/**
 * An engine's browser controls: bars above and below the page that the engine moves out of view
 * as the page scrolls. Engines without them hand out none.
 */
public interface BrowserControlsBackend {

    /** Tells the engine how tall the controls are, in pixels; 0 for none. */
    void setControlsHeight(int topHeight, int bottomHeight);

    /** Null stops the reports. */
    void setOffsetListener(OffsetListener listener);

    interface OffsetListener {
        /** Offsets are 0 when shown and minus the height when fully hidden. */
        void onOffsetChanged(int topOffset, int bottomOffset);
    }
}
