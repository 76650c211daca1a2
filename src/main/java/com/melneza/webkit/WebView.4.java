package com.melneza.webkit;
import android.content.Intent;
import android.os.Build;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.melneza.webkit.internal.BrowserControlsBackend;
import com.melneza.webkit.internal.EngineBackend;
import com.melneza.webkit.internal.PopupWindowBridge;
import com.melneza.webkit.internal.delivery.DeliveryTextTable;
import com.melneza.webkit.internal.DelegateView;
import com.melneza.webkit.internal.BackendResolver;
import com.melneza.webkit.internal.ViewBinding;
import com.melneza.webkit.internal.ViewDelegate;
import com.melneza.webkit.internal.ViewOffsetHelper;
import java.util.Map;

import org.tukaani.xz.check._u6dfu6e1u6e1u6e6u6e7;
import org.tukaani.xz.common._u6dfu6e4u6e5u6e2u6e3;

/**
 * WebKit facade.
 *
 * Exposes a public API close to Android WebView while keeping the browser
 * engine replaceable behind an internal engine abstraction.
 */
public class WebView extends FrameLayout {

    private EngineBackend backend;
    private final ViewBinding binding;
    private final Map<String, Object> javascriptInterfaces;
    private ViewDelegate viewDelegate;
    private ViewOffsetHelper scrollMirror;
    private boolean synchronizingViewFlags;
    private boolean dispatchingTouch;
    private boolean replacingBackend;
    private BrowserControlsLayout browserControlsOwner;

    /**
     * Copies the delegate view's focus, long-click and haptic flags onto the facade. The guard
     * flag is cleared in finally, so it never stays raised if a setter throws.
     */
    private void syncFacadeFocusFlags() {
        View view = viewDelegate.getView();
        synchronizingViewFlags = true;
        try {
            // From API 26 getFocusable() returns the three-state value, which keeps
            // FOCUSABLE_AUTO; earlier levels only have the boolean.
            if (Build.VERSION.SDK_INT >= 26) {
                super.setFocusable(view.getFocusable());
            } else {
                super.setFocusable(view.isFocusable());
            }
            super.setFocusableInTouchMode(view.isFocusableInTouchMode());
            super.setLongClickable(view.isLongClickable());
            super.setHapticFeedbackEnabled(view.isHapticFeedbackEnabled());
        } finally {
            synchronizingViewFlags = false;
        }
    }

    public void addJavascriptInterface(Object object, String name) {
        checkThread();
        // The map is updated only after the backend call returns; a repeated name replaces the
        // earlier object.
        backend.addJavascriptInterface(object, name);
        javascriptInterfaces.put(name, object);
    }

    @Override
    protected boolean awakenScrollBars() {
        // The facade only shows its own scroll bars before the delegate view exists.
        if (viewDelegate != null) {
            return false;
        }
        return super.awakenScrollBars();
    }

    EngineBackend backendForCookieManager() {
        checkThread();
        return backend;
    }

    BrowserControlsBackend browserControlsBackend() {
        XbsRuntime.assertMainThread();
        // Unlike the checkThread() methods, this fails explicitly after destroy().
        if (binding.isDestroyed()) {
            throw new IllegalStateException(DeliveryTextTable.decode(encodedStrings, 259, 20, 776));
        }
        return backend.getBrowserControlsBackend();
    }

    public boolean canGoBack() {
        checkThread();
        return backend.canGoBack();
    }

    public boolean canGoBackOrForward(int steps) {
        checkThread();
        return backend.canGoBackOrForward(steps);
    }

    public boolean canGoForward() {
        checkThread();
        return backend.canGoForward();
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        if (viewDelegate != null && !binding.isDestroyed()) {
            return this.viewDelegate.getView().canScrollHorizontally(direction);
        }
        return super.canScrollHorizontally(direction);
    }

    @Override
    public boolean canScrollVertically(int direction) {
        if (viewDelegate != null && !binding.isDestroyed()) {
            return this.viewDelegate.getView().canScrollVertically(direction);
        }
        return super.canScrollVertically(direction);
    }

    public boolean canZoomIn() {
        checkThread();
        return BackendResolver.resolve(backend).canZoomIn();
    }

    public boolean canZoomOut() {
        checkThread();
        return BackendResolver.resolve(backend).canZoomOut();
    }

    void claimBrowserControls(BrowserControlsLayout owner) {
        checkThread();
        BrowserControlsLayout currentOwner = browserControlsOwner;
        // Re-claiming by the current owner is a no-op; a different owner fails until the current
        // one is gone.
        if (currentOwner == owner) {
            return;
        }
        if (currentOwner != null) {
            throw new IllegalStateException(_u6dfu6e1u6e1u6e6u6e7._۟ۢۡۡۢ(encodedStrings, 279, 52, 1322));
        }
        browserControlsOwner = owner;
    }

    public void clearCache(boolean includeDiskFiles) {
        checkThread();
        backend.clearCache(includeDiskFiles);
    }

    public void clearHistory() {
        checkThread();
        backend.clearHistory();
    }

    @Override
    protected int computeHorizontalScrollExtent() {
        // Metric codes: 0 range, 1 offset, 2 extent; vertical ones add 3.
        return scrollMetric(2, super.computeHorizontalScrollExtent());
    }

    @Override
    protected int computeHorizontalScrollOffset() {
        return scrollMetric(1, super.computeHorizontalScrollOffset());
    }

    @Override
    protected int computeHorizontalScrollRange() {
        return scrollMetric(0, super.computeHorizontalScrollRange());
    }

    @Override
    protected int computeVerticalScrollExtent() {
        return scrollMetric(5, super.computeVerticalScrollExtent());
    }

    @Override
    protected int computeVerticalScrollOffset() {
        return scrollMetric(4, super.computeVerticalScrollOffset());
    }

    @Override
    protected int computeVerticalScrollRange() {
        return scrollMetric(3, super.computeVerticalScrollRange());
    }

    public void destroy() {
        XbsRuntime.assertMainThread();
        // A second call returns here, so destroy is idempotent.
        if (binding.isDestroyed()) {
            return;
        }
        if (browserControlsOwner != null) {
            browserControlsOwner.onWebViewDestroyed();
        }
        // Marked destroyed before release, so canScrollHorizontally and canScrollVertically stop
        // forwarding to the delegate view from this point.
        this.binding.markDestroyed();
        this.viewDelegate.release();
        this.scrollMirror.release();
        PopupWindowBridge.unregister(this);
        removeAllViews();
        backend.destroy();
        javascriptInterfaces.clear();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // While a delegate exists, input is dropped until the binding is ready and during backend
        // replacement.
        if (viewDelegate != null && (!binding.isReady() || replacingBackend)) {
            return false;
        }
        return super.dispatchKeyEvent(event);
    }

    public void dispatchLaunchIntent(Intent launchIntent, String launchDataToken) {
        checkThread();
        // The packet is built before the version check, so its own failures surface first; only
        // launch contract version 1 is accepted.
        DelegateView packet = DelegateView.create(launchIntent, launchDataToken);
        if (backend.getWebLaunchContractVersion() != 1) {
            throw new UnsupportedOperationException(_u6dfu6e4u6e5u6e2u6e3._۟ۦ۠ۥ۠(encodedStrings, 331, 50, 3120));
        }
        backend.dispatchLaunch(packet.payload, packet.token);
        // Reached only after the backend accepts the launch.
        binding.onLaunchDispatched();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (viewDelegate != null && (!binding.isReady() || replacingBackend)) {
            return false;
        }
        // The previous value is restored rather than cleared, so a nested dispatch does not end
        // the outer one's flag early.
        boolean wasDispatchingTouch = dispatchingTouch;
        dispatchingTouch = true;
        try {
            return super.dispatchTouchEvent(event);
        } finally {
            dispatchingTouch = wasDispatchingTouch;
        }
    }

}
