/*
 * Keeps a View at its layout position plus a stored offset, moving it with offsetLeftAndRight and
 * offsetTopAndBottom rather than changing layout parameters, and reports each new offset to a
 * listener.
 */
package com.melneza.webkit.internal;

import android.view.View;

public final class ViewOffsetHelper {
    public interface OffsetListener {
        void onOffsetChanged(int offsetX, int offsetY);
    }

    private final OffsetListener listener;
    private View view;
    private int initialLeft;
    private int initialTop;
    private int offsetLeft;
    private int offsetTop;

    public ViewOffsetHelper(OffsetListener listener) {
        this.listener = listener;
    }

    private void applyOffsets() {
        if (view == null) {
            return;
        }
        // Moves by the distance from where the view is to where it should be. With a baseline of
        // 100, an offset of 20 and a current left of 110, the view moves 10.
        view.offsetLeftAndRight((initialLeft + offsetLeft) - view.getLeft());
        view.offsetTopAndBottom((initialTop + offsetTop) - view.getTop());
    }

    public void attach(View targetView, int initialTranslateX, int initialTranslateY) {
        this.view = targetView;
        this.initialLeft = targetView.getLeft();
        this.initialTop = targetView.getTop();
        this.offsetLeft = initialTranslateX;
        this.offsetTop = initialTranslateY;
        applyOffsets();
    }

    public void captureOffsets() {
        if (view == null) {
            return;
        }
        // Takes the current position as the new baseline; if the view still carries the earlier
        // offset, that offset becomes part of the baseline.
        initialLeft = view.getLeft();
        initialTop = view.getTop();
        applyOffsets();
    }

    public void setOffset(int translateX, int translateY) {
        offsetLeft = translateX;
        offsetTop = translateY;
        applyOffsets();
        // The listener is called even when no view is attached.
        listener.onOffsetChanged(translateX, translateY);
    }

    public void detach() {
        view = null;
    }
}
