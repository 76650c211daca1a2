package com.melneza.webkit.internal;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ValueCallback;

import com.melneza.webkit.DownloadListener;
import com.melneza.webkit.WebChromeClient;
import com.melneza.webkit.WebSettings;
import com.melneza.webkit.WebViewClient;

import java.util.Map;

/**
 * One engine instance behind a WebView facade. Engine factories hand these out; the facade calls
 * them on the main thread only.
 *
 * The defaults cover the parts that only some engines have (profiles, launch packets, background
 * permissions, crash reports). Contract versions of 0 tell callers a part is absent.
 */
public interface EngineBackend {

    void setWebViewClient(WebViewClient client);

    void setWebChromeClient(WebChromeClient client);

    void setDownloadListener(DownloadListener listener);

    void addJavascriptInterface(Object object, String name);

    void removeJavascriptInterface(String name);

    void loadUrl(String url);

    void loadUrl(String url, Map<String, String> headers);

    void loadData(String data, String mimeType, String encoding);

    void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl);

    void evaluateJavascript(String script, ValueCallback<String> callback);

    void goBack();

    void goForward();

    void goBackOrForward(int steps);

    void reload();

    boolean canGoBack();

    boolean canGoForward();

    boolean canGoBackOrForward(int steps);

    void stopLoading();

    String getUrl();

    String getOriginalUrl();

    String getTitle();

    int getProgress();

    int getContentHeight();

    void zoomBy(float factor);

    void setInitialScale(int scale);

    boolean zoomIn();

    boolean zoomOut();

    boolean canZoomIn();

    boolean canZoomOut();

    float getScale();

    /** Runs once, on the engine's first visual commit. */
    void setFirstVisualCallback(Runnable callback);

    void onPause();

    void onResume();

    void pauseTimers();

    void resumeTimers();

    void clearHistory();

    void clearCache(boolean includeDiskFiles);

    View getView();

    WebSettings getSettings();

    /** Null when the engine has no browser controls. */
    BrowserControlsBackend getBrowserControlsBackend();

    void setRendererPriorityPolicy(int priority, boolean waivedWhenNotVisible);

    int getRendererRequestedPriority();

    boolean getRendererPriorityWaivedWhenNotVisible();

    int getViewDelegateContractVersion();

    /** Metric codes 0 to 2 are horizontal range, offset and extent; 3 to 5 the vertical ones. */
    int getViewScrollMetric(int metric);

    int getPageZoomContractVersion();

    int getRendererPriorityPolicyContractVersion();

    void setViewTouchEventHandler(View.OnTouchListener listener);

    /** The engine's own touch handling, bypassing the handler set above. */
    boolean onViewTouchEvent(MotionEvent event);

    /** Throws IllegalArgumentException unless target can be claimed as this engine's popup. */
    void validatePopupTarget(EngineBackend target);

    void destroy();

    boolean isDestroyed();

    default void setProfileCallbacksEnabled(boolean enabled) {
    }

    default void copyViewStateFrom(EngineBackend source) {
    }

    default void requireInitialProfileBinding() {
        throw new UnsupportedOperationException();
    }

    default void setRendererCrashCallback(Runnable callback) {
    }

    default int getWebLaunchContractVersion() {
        return 0;
    }

    default void dispatchLaunch(Intent payload, String token) {
        throw new UnsupportedOperationException();
    }

    default int getBackgroundTasksContractVersion() {
        return 0;
    }

    default void revokeBackgroundPermissions(String origin) {
        throw new UnsupportedOperationException();
    }
}
