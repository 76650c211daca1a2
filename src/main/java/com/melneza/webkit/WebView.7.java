package com.melneza.webkit;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;
import com.melneza.webkit.internal.EngineBackend;
import com.melneza.webkit.internal.EngineRouter;
import com.melneza.webkit.internal.OverScrollHelper;
import com.melneza.webkit.internal.BackendResolver;
import com.melneza.webkit.internal.ViewBinding;
import com.melneza.webkit.internal.BackendHolder;
import com.melneza.webkit.internal.ViewDelegate;
import java.util.Objects;

import org.tukaani.xz._u6e3u6e6u6e5u6e6;
import org.tukaani.xz.check._u6dfu6e6u6e5u6e3u6e4;
import org.tukaani.xz.common._u6dfu6e5u6e5u6e6u6e0;
import org.tukaani.xz.common._u6dfu6e8u6e5u6e7;
import org.tukaani.xz.simple._u6e7u6e6u6e2u6e7;

/**
 * FrameLayout that hosts the engine backend's view. View-level setters go to viewDelegate once it
 * exists; before that, the FrameLayout handles them itself.
 */
public class WebView extends FrameLayout {
    private final ViewBinding binding;
    private BrowserControlsLayout browserControlsOwner;
    private EngineBackend backend;
    private final EngineRouter session;
    private WebViewClient webViewClient;
    private WebChromeClient chromeClient;
    private ViewDelegate viewDelegate;
    private Integer rendererRequestedPriority;
    private boolean rendererPriorityWaivedWhenNotVisible;

    /**
     * Runs a thread check, a zoom factor check and a backend resolve around the zoom call, one
     * step per pass. The state string in s picks each step. The loop ends only through the case
     * that returns, and a state matching no listed case takes the default branch.
     */
    public void zoomBy(float zoomFactor) {
        String s = "\u06e6\u06e1\u06e7";
        EngineBackend b = null;
        for (;;) {
            switch (_u6e3u6e6u6e5u6e6._ۤۤۥ۠(s)) {
                default:
                    b = BackendResolver.resolve(backend);
                    s = "\u06df\u06df\u06e6";
                    break;
                case 1746694:
                    b.zoomBy(zoomFactor);
                    s = "\u06e2\u06e8\u06e5";
                    break;
                case 1754539:
                    BackendResolver.validateZoom(zoomFactor);
                    s = "\u06e4\u06e1\u06e5";
                    break;
                case 1753484:
                    checkThread();
                    s = "\u06e7\u06e4\u06e8";
                    break;
                case 1751560:
                    b = backend;
                    s = "\u06e8\u06e6\u06e8";
                    break;
                case 1749855:
                    return;
            }
        }
    }

    public boolean zoomOut() {
        String s = "\u06e8\u06e2\u06e5";
        EngineBackend b = null;
        boolean r = false;
        for (;;) {
            switch (_u6e3u6e6u6e5u6e6._ۤۤۥ۠(s)) {
                case 1747715:
                    b = BackendResolver.resolve(backend);
                    s = "\u06e3\u06e8\u06e6";
                    break;
                case 1750817:
                    r = b.zoomOut();
                    s = "\u06e7\u06e1\u06e2";
                    break;
                case 1746968:
                    b = backend;
                    s = "\u06e0\u06e1\u06e4";
                    break;
                default:
                    checkThread();
                    s = "\u06df\u06e8\u06e1";
                    break;
                case 1754440:
                    return r;
            }
        }
    }

    /**
     * Here the default branch is the return, so any unlisted state ends the method with r as it
     * stands, which is false unless the zoomIn case ran.
     */
    public boolean zoomIn() {
        String s = "\u06e0\u06df\u06df";
        EngineBackend b = null;
        boolean r = false;
        for (;;) {
            switch (_u6e3u6e6u6e5u6e6._ۤۤۥ۠(s)) {
                case 1747651:
                    b = BackendResolver.resolve(backend);
                    s = "\u06df\u06e3\u06e5";
                    break;
                case 1750787:
                    b = backend;
                    s = "\u06e0\u06df\u06e2";
                    break;
                case 1747648:
                    checkThread();
                    s = "\u06e3\u06e7\u06e7";
                    break;
                case 1746817:
                    r = b.zoomIn();
                    s = "\u06df\u06e2\u06e0";
                    break;
                default:
                    return r;
            }
        }
    }

    /**
     * There is no null check, so backend must already be set when this is called.
     */
    public void stopLoading() {
        checkThread();
        backend.stopLoading();
    }

    /**
     * The client is kept in the field as well as handed to the current backend.
     */
    public void setWebViewClient(WebViewClient c) {
        String s = "\u06e0\u06e0\u06e1";
        EngineBackend b = null;
        for (;;) {
            switch (_u6e3u6e6u6e5u6e6._ۤۤۥ۠(s)) {
                case 1751744:
                    this.webViewClient = c;
                    s = "\u06e0\u06e8\u06e1";
                    break;
                case 1755561:
                    b.setWebViewClient(c);
                    s = "\u06e4\u06e7\u06e3";
                    break;
                case 1747681:
                    checkThread();
                    s = "\u06e5\u06e2\u06e7";
                    break;
                default:
                    b = backend;
                    s = "\u06e8\u06e6\u06e7";
                    break;
                case 1747929:
                    return;
            }
        }
    }

    public void setWebChromeClient(WebChromeClient c) {
        String s = "\u06e3\u06e4";
        EngineBackend b = null;
        for (;;) {
            switch (_u6e3u6e6u6e5u6e6._ۤۤۥ۠(s)) {
                case 1749757:
                    b.setWebChromeClient(c);
                    s = "\u06e5\u06e7\u06e5";
                    break;
                case 1752707:
                    this.chromeClient = c;
                    s = "\u06e4\u06e8\u06e6";
                    break;
                default:
                    checkThread();
                    s = "\u06e6\u06e0\u06e7";
                    break;
                case 1753453:
                    b = backend;
                    s = "\u06e2\u06e5\u06e0";
                    break;
                case 1751778:
                    return;
            }
        }
    }

    /**
     * rendererRequestedPriority is an Integer field, so it stays null until this method runs. The
     * backend used here goes through BackendHolder.resolve rather than BackendResolver.
     */
    public void setRendererPriorityPolicy(int i, boolean b) {
        String s = "\u06e3\u06e2\u06e5";
        EngineBackend u = null;
        Integer v = null;
        for (;;) {
            switch (_u6e3u6e6u6e5u6e6._ۤۤۥ۠(s)) {
                case 1746696:
                    u.setRendererPriorityPolicy(i, b);
                    s = "\u06e3\u06e2\u06e4";
                    break;
                case 1750630:
                    checkThread();
                    s = "\u06e0\u06e1\u06e5";
                    break;
                case 1750629:
                    v = i;
                    s = "\u06e6\u06e1\u06e6";
                    break;
                case 1747716:
                    u = backend;
                    s = "\u06e6\u06e0\u06e6";
                    break;
                case 1754596:
                    rendererPriorityWaivedWhenNotVisible = b;
                    s = "\u06e7\u06e6\u06df";
                    break;
                case 1753452:
                    u = BackendHolder.resolve(u);
                    s = "\u06df\u06df\u06e8";
                    break;
                default:
                    rendererRequestedPriority = v;
                    s = "\u06e7\u06e6\u06e3";
                    break;
                case 1754592:
                    return;
            }
        }
    }

    public void setProfile(String p) {
        checkThread();
        requireProfiles();
        ProfileManager.requireId(p);
        // p.equals throws on null, so this relies on p being non-null by this point.
        boolean same = p.equals(getProfileId());
        if (same) {
            // Same profile: only the proxy settings are re-applied.
            XbsRuntime.applyProfileProxy(session, p);
            return;
        }
        // Binding is suspended only across the backend replacement. The delegate is detached and
        // attached again after that, so it is rebound once the new backend is in place.
        binding.suspend();
        backend.requireInitialProfileBinding();
        replaceBackend(p, true);
        binding.resume();
        viewDelegate.detach();
        viewDelegate.attach();
        BrowserControlsLayout owner = this.browserControlsOwner;
        if (owner != null) {
            owner.onBackendChanged();
        }
    }

    /**
     * Outcomes reach r as result codes rather than exceptions. Early rejections call r before this
     * method returns. Both success paths call it on a later main-loop turn.
     */
    public void switchProfile(String p, ValueCallback<ProfileOperationResult> r) {
        XbsRuntime.assertMainThread();
        ProfileManager.requireId(p);
        Objects.requireNonNull(r, _u6dfu6e6u6e5u6e3u6e4._۟ۦ۠ۦ۠(encodedStrings, 449, 8, 1065));
        if (!session.supportsProfileSwitch()) {
            deliver(r, ProfileOperationResult.Code.UNSUPPORTED,
                    _u6dfu6e5u6e5u6e6u6e0._ۣۥۥ۟(encodedStrings, 457, 31, 754));
            return;
        }
        if (binding.isSwitchInProgress()) {
            deliver(r, ProfileOperationResult.Code.OPERATION_IN_PROGRESS,
                    _u6dfu6e8u6e5u6e7._۟ۧۦ۟ۨ(encodedStrings, 488, 29, 1894));
            return;
        }
        try {
            // This also runs for the same-profile case, so a failed prepare rejects even a plain
            // proxy refresh. The exception message becomes the result text.
            binding.prepareSwitch();
        } catch (IllegalStateException e1) {
            deliver(r, ProfileOperationResult.Code.INVALID_STATE, e1.getMessage());
            return;
        }
        if (p.equals(getProfileId())) {
            try {
                XbsRuntime.applyProfileProxy(session, p);
            } catch (RuntimeException | LinkageError e1) {
                deliver(r, ProfileOperationResult.Code.PROXY_APPLY_FAILED,
                        _u6e7u6e6u6e2u6e7._ۣ۟ۥۨۤ(encodedStrings, 517, 40, 1796));
                return;
            }
            // The backend is captured now and compared when the posted task runs. If it was
            // replaced in between, the caller gets INVALID_STATE instead of OK.
            EngineBackend currentBackend = backend;
            new Handler(Looper.getMainLooper()).post(() -> deliver(r,
                    backend == currentBackend
                            ? ProfileOperationResult.Code.OK
                            : ProfileOperationResult.Code.INVALID_STATE,
                    null));
            return;
        }
        binding.beginSwitch();
        // Profile callbacks on the old backend are turned off before the replacement is posted, so
        // none fire in the gap before the post runs.
        backend.setProfileCallbacksEnabled(false);
        // The backend is replaced on a later main-loop turn.
        new Handler(Looper.getMainLooper()).post(() -> {
            replaceBackend(p, true);
            deliver(r, ProfileOperationResult.Code.OK, null);
        });
    }

    // Until the delegate exists the plain view handles these calls.
    @Override
    public void setLongClickable(boolean z) {
        if (viewDelegate != null) {
            checkThread();
            viewDelegate.setLongClickable(z);
        }
        // super is always updated, so the wrapper's own flag matches in both cases.
        super.setLongClickable(z);
    }

    @Override
    public void setOnFocusChangeListener(View.OnFocusChangeListener l) {
        if (viewDelegate == null) {
            super.setOnFocusChangeListener(l);
            return;
        }
        checkThread();
        viewDelegate.setOnFocusChangeListener(l);
    }

    @Override
    public void setOnKeyListener(View.OnKeyListener l) {
        if (viewDelegate == null) {
            super.setOnKeyListener(l);
            return;
        }
        checkThread();
        viewDelegate.setOnKeyListener(l);
    }

    @Override
    public void setOnLongClickListener(View.OnLongClickListener l) {
        if (viewDelegate == null) {
            super.setOnLongClickListener(l);
            return;
        }
        checkThread();
        // Setting a listener on a View also makes it long clickable. The wrapper's flag is
        // therefore reset from the delegate's view afterwards so the two agree.
        super.setOnLongClickListener(l);
        viewDelegate.setOnLongClickListener(l);
        super.setLongClickable(viewDelegate.getView().isLongClickable());
    }

    @Override
    public void setOnTouchListener(View.OnTouchListener l) {
        if (viewDelegate == null) {
            super.setOnTouchListener(l);
            return;
        }
        checkThread();
        viewDelegate.setOnTouchListener(l);
    }

    @Override
    public void setOverScrollMode(int m) {
        // The mode is validated even while no backend exists, so a bad value throws either way.
        // This path keys on backend rather than viewDelegate.
        OverScrollHelper.validateMode(m);
        if (backend != null) {
            checkThread();
            OverScrollHelper.apply(backend.getView(), session.info.getEngineType(), m, true);
        }
        super.setOverScrollMode(m);
    }

    @Override
    public void setScrollbarFadingEnabled(boolean f) {
        if (viewDelegate == null) {
            super.setScrollbarFadingEnabled(f);
            return;
        }
        checkThread();
        viewDelegate.setScrollbarFadingEnabled(f);
    }

    @Override
    public void setScrollBarStyle(int s) {
        if (viewDelegate == null) {
            super.setScrollBarStyle(s);
            return;
        }
        checkThread();
        viewDelegate.setScrollBarStyle(s);
    }

    @Override
    public void setScrollBarSize(int s) {
        if (viewDelegate == null) {
            super.setScrollBarSize(s);
            return;
        }
        checkThread();
        viewDelegate.setScrollBarSize(s);
    }

    @Override
    public void setScrollBarFadeDuration(int d) {
        if (viewDelegate == null) {
            super.setScrollBarFadeDuration(d);
            return;
        }
        checkThread();
        viewDelegate.setScrollBarFadeDuration(d);
    }

    @Override
    public void setScrollBarDefaultDelayBeforeFade(int ms) {
        if (viewDelegate == null) {
            super.setScrollBarDefaultDelayBeforeFade(ms);
            return;
        }
        checkThread();
        viewDelegate.setScrollBarDefaultDelayBeforeFade(ms);
    }

    @Override
    public void setVerticalScrollBarEnabled(boolean enabled) {
        if (viewDelegate == null) {
            super.setVerticalScrollBarEnabled(enabled);
            return;
        }
        checkThread();
        viewDelegate.setVerticalScrollBarEnabled(enabled);
    }

    @Override
    public void setVerticalScrollbarPosition(int position) {
        if (viewDelegate == null) {
            super.setVerticalScrollbarPosition(position);
            return;
        }
        checkThread();
        viewDelegate.setVerticalScrollbarPosition(position);
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Both accessors lock the transport instance, so a WebView stored on one thread is seen by a
     * getter on another.
     */
    public class WebViewTransport {
        private WebView webView;

        public void setWebView(WebView webView) {
            synchronized (this) {
                this.webView = webView;
            }
        }

        public WebView getWebView() {
            WebView result;
            synchronized (this) {
                result = webView;
            }
            return result;
        }
    }
}
