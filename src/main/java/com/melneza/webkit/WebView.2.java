package com.melneza.webkit;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;
import com.melneza.webkit.internal.EngineBackend;
import com.melneza.webkit.internal.EngineRouter;
import com.melneza.webkit.internal.ViewBinding;
import com.melneza.webkit.internal.ViewDelegate;

import java.util.Arrays;
import java.util.Objects;

import org.tukaani.xz.common._u6dfu6e5u6e5u6e6u6e0;

public class WebView extends FrameLayout {

    private final EngineRouter session;
    private ViewDelegate viewDelegate;
    private EngineBackend backend;
    private final ViewBinding binding;

    /** Creates a popup WebView that shares the parent's profile and session. */
    public static WebView createPopup(Context context, WebView parent) {
        WebView checkedParent = Objects.requireNonNull(parent,
            _u6dfu6e5u6e5u6e6u6e0._ۣۥۥ۟(short_, 7, 6, 1166));
        // The parent is checked on the main thread before its profile and router are read.
        checkedParent.checkThread();
        String profileId = parent.getProfileId();
        EngineRouter router = parent.session;
        // The popup shares the parent's EngineRouter instance.
        return new WebView(context, null, 0, 0, profileId, true, router);
    }

    public static WebView create(Context context, String profileId) {
        return new WebView(context, null, 0, 0, ProfileManager.requireId(profileId), true);
    }

    /**
     * Forwards the supported standard view attributes from the inflated XML
     * to the view delegate.
     */
    private void applyInitialViewAttributes(AttributeSet attrs, int defStyleAttr,
                                            int defStyleRes) {
        int[] supportedAttrs = new int[] {
            android.R.attr.longClickable,
            android.R.attr.hapticFeedbackEnabled,
            android.R.attr.focusable,
            android.R.attr.focusableInTouchMode,
            android.R.attr.scrollbars,
            android.R.attr.scrollbarStyle,
            android.R.attr.fadeScrollbars
        };
        // obtainStyledAttributes requires the attribute array sorted ascending, and index i of the
        // TypedArray then matches supportedAttrs[i], so the switch reads the attribute from the
        // sorted array instead of assuming list order.
        Arrays.sort(supportedAttrs);
        TypedArray a = getContext().obtainStyledAttributes(
            attrs, supportedAttrs, defStyleAttr, defStyleRes);
        try {
            for (int i = 0; i < supportedAttrs.length; i++) {
                // Attributes not set in XML or style are skipped, so the delegate keeps its own
                // defaults.
                if (!a.hasValue(i)) continue;
                switch (supportedAttrs[i]) {
                    case android.R.attr.longClickable:
                        viewDelegate.setLongClickable(a.getBoolean(i, false));
                        break;
                    case android.R.attr.hapticFeedbackEnabled:
                        viewDelegate.setHapticFeedbackEnabled(a.getBoolean(i, true));
                        break;
                    case android.R.attr.focusable:
                        // focusable may be a boolean or the integer enum value; only a boolean is
                        // mapped to FOCUSABLE or NOT_FOCUSABLE.
                        if (a.peekValue(i).type == TypedValue.TYPE_INT_BOOLEAN) {
                            viewDelegate.setFocusable(a.getBoolean(i, false)
                                ? View.FOCUSABLE
                                : View.NOT_FOCUSABLE);
                        } else {
                            viewDelegate.setFocusable(a.getInt(i, 0));
                        }
                        break;
                    case android.R.attr.focusableInTouchMode:
                        viewDelegate.setFocusableInTouchMode(a.getBoolean(i, false));
                        break;
                    case android.R.attr.scrollbars:
                        {
                            int scrollbars = a.getInt(i, 0);
                            // The flag mask sets each axis on its own, e.g. scrollbars="vertical"
                            // turns horizontal off and vertical on.
                            viewDelegate.setHorizontalScrollBarEnabled(
                                (scrollbars & View.SCROLLBARS_HORIZONTAL) != 0);
                            viewDelegate.setVerticalScrollBarEnabled(
                                (scrollbars & View.SCROLLBARS_VERTICAL) != 0);
                        }
                        break;
                    case android.R.attr.scrollbarStyle:
                        viewDelegate.setScrollBarStyle(a.getInt(i, 0));
                        break;
                    case android.R.attr.fadeScrollbars:
                        viewDelegate.setScrollbarFadingEnabled(a.getBoolean(i, true));
                        break;
                }
            }
        } finally {
            // Recycled even if a delegate setter throws.
            a.recycle();
        }
    }

    /**
     * Posts the profile operation result to the callback on the main thread.
     */
    private static void deliver(ValueCallback<ProfileOperationResult> callback,
                                ProfileOperationResult.Code code,
                                String message) {
        // The result is always posted, never run inline, so the callback runs after the caller
        // returns, even on the main thread.
        Handler callbackHandler = new Handler(Looper.getMainLooper());
        callbackHandler.post(() -> callback.onReceiveValue(new ProfileOperationResult(code, message)));
    }

    // ── Thread guard ──────────────────────────────────────────────────────────

    private void checkThread() {
        // The main-thread check runs before the binding check.
        XbsRuntime.assertMainThread();
        binding.ensureUsable();
    }

    private void commitBackendScroll(int x, int y) {
        super.scrollTo(x, y);
    }
}
