package com.melneza.webkit;

import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;

import com.melneza.webkit.internal.EngineBackend;

import java.util.Map;

/**
 * Hears about page loads and can take over navigation and requests. The defaults do what the
 * engine would do without a client.
 */
public class WebViewClient {

    /** The proxy asked for authentication the library cannot give, or its settings are missing. */
    public static final int ERROR_PROXY_AUTHENTICATION = -5;

    /** An error the library itself raises, before the engine sees the request. */
    public static class XbsError extends WebResourceError {

        public XbsError(int errorCode, CharSequence description) {
            super(errorCode, description);
        }
    }

    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return false;
    }

    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return shouldOverrideUrlLoading(view, request.getUrl().toString());
    }

    public void onPageStarted(WebView view, String url, Bitmap favicon) {
    }

    public void onPageFinished(WebView view, String url) {
    }

    public void onPageCommitVisible(WebView view, String url) {
    }

    public void onLoadResource(WebView view, String url) {
    }

    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        return null;
    }

    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        return shouldInterceptRequest(view, request.getUrl().toString());
    }

    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    }

    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
    }

    /**
     * A main-frame request the library refused before the engine saw it. By default it reaches
     * onReceivedError(WebView, WebResourceRequest, WebResourceError) as a GET of url.
     */
    public void onReceivedError(WebView view, EngineBackend backend, String url, Map<String, String> headers, XbsError error) {
        onReceivedError(view, new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override
            public boolean isForMainFrame() {
                return true;
            }

            @Override
            public boolean hasGesture() {
                return false;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return headers;
            }
        }, error);
    }

    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
    }

    /** The default cancels the load, as the engine does without a client. */
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        handler.cancel();
    }

    public void onScaleChanged(WebView view, float oldScale, float newScale) {
    }

    /**
     * Return true when the app has dealt with the lost renderer (the WebView must then be
     * destroyed); false lets the engine end the app's process.
     */
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        return false;
    }
}
