package com.melneza.webkit.internal;

import android.os.Build;
import android.view.MotionEvent;
import android.view.View;

/**
 * Carries the facade's view-level state to the engine view it hosts: focus, long-click, haptic
 * and scroll bar flags go to the engine view; the app's touch, key, focus and long-click listeners
 * are kept here and hear the engine view's events as events of the facade. Used on the main
 * thread only.
 */
public final class ViewDelegate {

    /** What the delegate asks of its facade. */
    public interface Callbacks {
        /** Engine view events reach the facade and the app's listeners only while this is true. */
        boolean acceptsCallbacks();

        /** The engine's own touch handling. */
        boolean touchEvent(MotionEvent event);

        void scrollChanged(int l, int t);
    }

    private final View host;
    private final Callbacks callbacks;
    private EngineBackend backend;
    private View view;
    private int flagUpdates;
    private Integer backgroundColor;
    private View.OnTouchListener touchListener;
    private View.OnFocusChangeListener focusListener;
    private View.OnKeyListener keyListener;
    private View.OnLongClickListener longClickListener;

    public ViewDelegate(View host, Callbacks callbacks) {
        this.host = host;
        this.callbacks = callbacks;
    }

    public View getView() {
        return view;
    }

    /** Takes on the first backend. */
    public void attachBackend(EngineBackend first) {
        backend = first;
        view = first.getView();
        install(first);
    }

    public void finishSetup() {
        syncScrollPosition();
    }

    /** Readies a replacement backend: the listeners and the current view's flags go to its view. */
    public void prepare(EngineBackend next) {
        install(next);
        View to = next.getView();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            to.setFocusable(view.getFocusable());
        } else {
            to.setFocusable(view.isFocusable());
        }
        to.setFocusableInTouchMode(view.isFocusableInTouchMode());
        to.setLongClickable(view.isLongClickable());
        to.setHapticFeedbackEnabled(view.isHapticFeedbackEnabled());
        to.setHorizontalScrollBarEnabled(view.isHorizontalScrollBarEnabled());
        to.setVerticalScrollBarEnabled(view.isVerticalScrollBarEnabled());
        to.setScrollBarStyle(view.getScrollBarStyle());
        to.setScrollbarFadingEnabled(view.isScrollbarFadingEnabled());
        to.setScrollBarSize(view.getScrollBarSize());
        to.setScrollBarFadeDuration(view.getScrollBarFadeDuration());
        to.setScrollBarDefaultDelayBeforeFade(view.getScrollBarDefaultDelayBeforeFade());
        to.setVerticalScrollbarPosition(view.getVerticalScrollbarPosition());
    }

    /** Switches to a backend readied by prepare; the old one is let go. */
    public void attach(EngineBackend next) {
        uninstall(backend);
        backend = next;
        view = next.getView();
    }

    public void detach() {
        uninstall(backend);
    }

    public void attach() {
        install(backend);
    }

    public void release() {
        uninstall(backend);
    }

    public void notifyBackendChanged() {
        syncScrollPosition();
    }

    public void refreshViewState() {
        host.requestLayout();
        host.invalidate();
    }

    /** Hands the facade the engine view's scroll position, after the facade moved it. */
    public void syncScrollPosition() {
        callbacks.scrollChanged(view.getScrollX(), view.getScrollY());
    }

    /**
     * The engine view has already seen a touch the facade dispatched, unless it is not a visible
     * child of the facade; only then may the facade pass the touch on again.
     */
    public boolean allowsReentrantTouch() {
        return view.getParent() != host || view.getVisibility() != View.VISIBLE;
    }

    /** While a flag update is open, focus changes it causes are not reported to the app. */
    public void beginFlagUpdate() {
        flagUpdates++;
    }

    public void endFlagUpdate() {
        flagUpdates--;
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
        view.setBackgroundColor(color);
    }

    public void setFocusable(int focusable) {
        view.setFocusable(focusable);
    }

    public void setFocusableInTouchMode(boolean focusableInTouchMode) {
        view.setFocusableInTouchMode(focusableInTouchMode);
    }

    public void setHapticFeedbackEnabled(boolean enabled) {
        view.setHapticFeedbackEnabled(enabled);
    }

    public void setLongClickable(boolean longClickable) {
        view.setLongClickable(longClickable);
    }

    public void setHorizontalScrollBarEnabled(boolean enabled) {
        view.setHorizontalScrollBarEnabled(enabled);
    }

    public void setVerticalScrollBarEnabled(boolean enabled) {
        view.setVerticalScrollBarEnabled(enabled);
    }

    public void setScrollBarStyle(int style) {
        view.setScrollBarStyle(style);
    }

    public void setScrollbarFadingEnabled(boolean enabled) {
        view.setScrollbarFadingEnabled(enabled);
    }

    public void setScrollBarSize(int size) {
        view.setScrollBarSize(size);
    }

    public void setScrollBarFadeDuration(int duration) {
        view.setScrollBarFadeDuration(duration);
    }

    public void setScrollBarDefaultDelayBeforeFade(int delay) {
        view.setScrollBarDefaultDelayBeforeFade(delay);
    }

    public void setVerticalScrollbarPosition(int position) {
        view.setVerticalScrollbarPosition(position);
    }

    public void setOnTouchListener(View.OnTouchListener listener) {
        touchListener = listener;
    }

    public void setOnFocusChangeListener(View.OnFocusChangeListener listener) {
        focusListener = listener;
        install(backend);
    }

    public void setOnKeyListener(View.OnKeyListener listener) {
        keyListener = listener;
        install(backend);
    }

    public void setOnLongClickListener(View.OnLongClickListener listener) {
        longClickListener = listener;
        if (listener == null) {
            view.setOnLongClickListener(null);
        } else {
            install(backend);
        }
    }

    private void install(EngineBackend target) {
        View v = target.getView();
        // The app's touch listener comes first; what it leaves goes to the engine's own handling.
        target.setViewTouchEventHandler((t, event) -> {
            if (!callbacks.acceptsCallbacks()) {
                return false;
            }
            View.OnTouchListener listener = touchListener;
            return (listener != null && listener.onTouch(host, event)) || callbacks.touchEvent(event);
        });
        v.setOnScrollChangeListener((t, l, top, oldL, oldTop) -> {
            if (callbacks.acceptsCallbacks()) {
                callbacks.scrollChanged(l, top);
            }
        });
        View.OnFocusChangeListener focus = focusListener;
        v.setOnFocusChangeListener(focus == null ? null : (t, hasFocus) -> {
            if (flagUpdates == 0 && callbacks.acceptsCallbacks()) {
                focus.onFocusChange(host, hasFocus);
            }
        });
        View.OnKeyListener key = keyListener;
        v.setOnKeyListener(key == null ? null : (t, code, event) -> callbacks.acceptsCallbacks() && key.onKey(host, code, event));
        View.OnLongClickListener longClick = longClickListener;
        if (longClick != null) {
            v.setOnLongClickListener(t -> callbacks.acceptsCallbacks() && longClick.onLongClick(host));
        }
        if (backgroundColor != null) {
            v.setBackgroundColor(backgroundColor);
        }
    }

    private void uninstall(EngineBackend target) {
        View v = target.getView();
        target.setViewTouchEventHandler(null);
        v.setOnScrollChangeListener(null);
        v.setOnFocusChangeListener(null);
        v.setOnKeyListener(null);
        if (longClickListener != null) {
            v.setOnLongClickListener(null);
        }
    }
}
