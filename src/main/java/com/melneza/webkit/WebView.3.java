package com.melneza.webkit;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;
import com.melneza.webkit.internal.EngineBackend;
import com.melneza.webkit.internal.EngineRouter;
import com.melneza.webkit.internal.BackendResolver;
import com.melneza.webkit.internal.ViewBinding;
import com.melneza.webkit.internal.BackendHolder;
import com.melneza.webkit.internal.SettingsCopier;
import com.melneza.webkit.internal.ViewDelegate;
import com.melneza.webkit.internal.ViewOffsetHelper;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin._u6e2u6dfu6e4u6e1;
import org.tukaani.xz.lz._u6e3u6e8u6e7;
import org.tukaani.xz.rangecoder._u6dfu6e3u6e3u6e4u6e3;

public class WebView extends FrameLayout {
    private final EngineRouter session;
    private final ViewBinding binding;

    private final Map<String, Object> javascriptInterfaces;
    private EngineBackend backend;
    private ViewOffsetHelper scrollMirror;
    private ViewDelegate viewDelegate;
    private BrowserControlsLayout browserControlsOwner;

    private WebViewClient webViewClient;
    private WebChromeClient chromeClient;
    private DownloadListener downloadListener;
    private Integer initialScaleInPercent;
    private Integer rendererRequestedPriority;
    private boolean rendererPriorityWaivedWhenNotVisible;
    private boolean replacingBackend;

    private void reportProfileSwitchResult(ValueCallback callback, EngineBackend backend) {
        ProfileOperationResult.Code code;
        // The switch only succeeds if the backend it was made for is still the current one.
        if (binding.isReady() && this.backend == backend) {
            code = ProfileOperationResult.Code.SUCCESS;
        } else {
            code = ProfileOperationResult.Code.INVALID_STATE;
        }
        callback.onReceiveValue(new ProfileOperationResult(
                code,
                _u6e2u6dfu6e4u6e1._ۧۦ۠ۤ(encodedStrings, 55, 46, 1929)));
    }

    private void applyProfileSwitch(String profileName, ValueCallback callback) {
        ProfileOperationResult result;
        if (binding.isDestroyed()) {
            result = new ProfileOperationResult(
                    ProfileOperationResult.Code.INVALID_STATE,
                    _u6e3u6e8u6e7._ۣ۟ۡۥۣ(encodedStrings, 101, 43, 2250));
            callback.onReceiveValue(result);
            return;
        }
        try {
            replaceBackend(profileName, false);
            binding.commitProfileSwitch();
            viewDelegate.notifyBackendChanged();
            viewDelegate.refreshViewState();
            if (browserControlsOwner != null) {
                browserControlsOwner.onBackendChanged();
            }
            result = new ProfileOperationResult(
                    ProfileOperationResult.Code.SUCCESS,
                    ExtraKeyDecoder.decode(encodedStrings, 144, 34, 1703));
        } catch (RuntimeException | LinkageError error) {
            // A first-phase failure leaves the old backend in the field, and it is re-enabled here
            // because its callbacks were switched off only in the later phase.
            binding.rollbackProfileSwitch();
            if (!binding.isDestroyed()) {
                backend.setProfileCallbacksEnabled(true);
            }
            // The message gets the prefix only when the view was destroyed, and the error text is
            // always appended.
            result = new ProfileOperationResult(
                    binding.isDestroyed()
                            ? ProfileOperationResult.Code.INVALID_STATE
                            : ProfileOperationResult.Code.INITIALIZATION_FAILED,
                    (binding.isDestroyed()
                            ? _u6e3u6e8u6e7._ۣ۟ۡۥۣ(encodedStrings, 178, 50, 1337)
                            : "")
                            + error);
        }
        callback.onReceiveValue(result);
    }

    private boolean rejectPendingProxyRequest(String url, Map<String, String> headers) {
        if (!session.isXbsEngine()
                || !ProxyController.getInstance().profileRequestsBlocked()) {
            return false;
        }
        // The backend and client are captured now, so the posted error goes to the ones current at
        // rejection time, even if a swap happens first.
        EngineBackend backend = this.backend;
        WebViewClient client = webViewClient;
        // The headers are copied, so later changes by the caller do not reach the posted callback.
        Map<String, String> safeHeaders = headers == null
                ? Collections.emptyMap()
                : Collections.unmodifiableMap(new LinkedHashMap<>(headers));
        new Handler(Looper.getMainLooper()).post(() -> {
            if (client != null) {
                client.onReceivedError(
                        this,
                        backend,
                        url,
                        safeHeaders,
                        new WebViewClient.XbsError(
                                WebViewClient.ERROR_PROXY_AUTHENTICATION,
                                "proxy settings unavailable"));
            }
        });
        // The request counts as handled even when no client is set to hear about it.
        return true;
    }

    /**
     * The flag is cleared in finally, so it never stays set after a failed swap.
     */
    private void replaceBackend(String profileName, boolean keepJavascriptInterfaces) {
        replacingBackend = true;
        try {
            replaceBackendContents(profileName, keepJavascriptInterfaces);
        } finally {
            replacingBackend = false;
        }
    }

    /**
     * Swaps in a backend in two phases. Until the field assignment, a failure leaves the old
     * backend installed and untouched. After it, a failure marks the binding failed and leaves the
     * view empty.
     */
    private void replaceBackendContents(String profileName, boolean keepJavascriptInterfaces) {
        EngineBackend oldBackend = backend;
        EngineBackend newBackend = XbsRuntime.createBinding(session, this, profileName).backend;
        try {
            // Profile callbacks stay off while the new backend is built, so it cannot report
            // events before it is installed.
            newBackend.setProfileCallbacksEnabled(false);
            SettingsCopier.copy(oldBackend.getSettings(), newBackend.getSettings());
            newBackend.copyViewStateFrom(oldBackend);
            if (initialScaleInPercent != null) {
                BackendResolver.resolve(newBackend).setInitialScale(initialScaleInPercent);
            }
            if (rendererRequestedPriority != null) {
                BackendHolder.from(newBackend).setRendererPriorityPolicy(
                        rendererRequestedPriority,
                        rendererPriorityWaivedWhenNotVisible);
            }
            applyInitialOverScrollMode(newBackend);
            newBackend.setWebViewClient(webViewClient);
            newBackend.setWebChromeClient(chromeClient);
            newBackend.setDownloadListener(downloadListener);
            viewDelegate.prepare(newBackend);
            if (keepJavascriptInterfaces) {
                javascriptInterfaces.forEach((name, object) -> newBackend.addJavascriptInterface(object, name));
            }
            addView(newBackend.getView(), new LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT));
        } catch (RuntimeException | LinkageError error) {
            newBackend.destroy();
            // addView may not have run when the failure happened, so the view is removed only if
            // it was actually attached here.
            if (newBackend.getView().getParent() == this) {
                removeView(newBackend.getView());
            }
            throw error;
        }
        // The controls owner is notified before the backend is swapped.
        if (browserControlsOwner != null) {
            browserControlsOwner.onBackendWillChange();
        }
        // The old backend goes quiet before the swap, so callbacks never come from both backends
        // at once.
        oldBackend.setProfileCallbacksEnabled(false);
        backend = newBackend;

        // Interfaces are dropped only after the swap succeeds, so a failed build leaves the
        // registry as it was.
        if (!keepJavascriptInterfaces) {
            javascriptInterfaces.clear();
        }
        try {
            removeView(oldBackend.getView());
            viewDelegate.attach(newBackend);
            scrollMirror.attach(newBackend.getView(), getScrollX(), getScrollY());
            syncFacadeFocusFlags();
            // The new backend gets callbacks only after the old one is destroyed and the view,
            // scroll and focus state point at it.
            oldBackend.destroy();
            newBackend.setProfileCallbacksEnabled(true);
        } catch (RuntimeException | LinkageError error) {
            // Past the swap there is no old backend to fall back to, so the binding is marked
            // failed instead.
            binding.markFailed();
            newBackend.destroy();
            removeAllViews();
            throw error;
        }
    }

    private void requireProfiles() {
        if (!session.isXbsEngine()) {
            throw new UnsupportedOperationException(_u6dfu6e3u6e3u6e4u6e3.ۥۥۤ(
                    encodedStrings,
                    228,
                    31,
                    1375));
        }
    }

    private int scrollMetric(int viewDelegateMetric, int fallback) {
        EngineBackend currentBackend = backend;
        // The fallback is used when no backend exists yet or the binding is destroyed.
        if (currentBackend == null || binding.isDestroyed()) {
            return fallback;
        }
        // Backends below delegate contract version 1 do not report scroll metrics.
        if (currentBackend.getViewDelegateContractVersion() < 1) {
            return fallback;
        }
        return currentBackend.getViewScrollMetric(viewDelegateMetric);
    }

    public static void setWebContentsDebuggingEnabled(boolean z) {
        XbsRuntime.setWebContentsDebuggingEnabled(z);
    }
}
