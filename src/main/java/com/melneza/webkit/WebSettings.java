package com.melneza.webkit;

/**
 * The settings of one WebView. Values and constants are the platform's
 * (android.webkit.WebSettings), whatever the engine.
 */
public abstract class WebSettings {

    public abstract void setJavaScriptEnabled(boolean flag);

    public abstract boolean getJavaScriptEnabled();

    public abstract void setDomStorageEnabled(boolean flag);

    public abstract boolean getDomStorageEnabled();

    public abstract void setUserAgentString(String ua);

    public abstract String getUserAgentString();

    public abstract void setSupportZoom(boolean support);

    public abstract boolean supportZoom();

    public abstract void setBuiltInZoomControls(boolean enabled);

    public abstract boolean getBuiltInZoomControls();

    public abstract void setUseWideViewPort(boolean use);

    public abstract boolean getUseWideViewPort();

    public abstract void setLoadWithOverviewMode(boolean overview);

    public abstract boolean getLoadWithOverviewMode();

    /** Needed for WebChromeClient.onCreateWindow to be called. */
    public abstract void setSupportMultipleWindows(boolean support);

    public abstract boolean supportMultipleWindows();

    public abstract void setJavaScriptCanOpenWindowsAutomatically(boolean flag);

    public abstract boolean getJavaScriptCanOpenWindowsAutomatically();

    public abstract void setMediaPlaybackRequiresUserGesture(boolean require);

    public abstract boolean getMediaPlaybackRequiresUserGesture();

    public abstract void setCacheMode(int mode);

    public abstract int getCacheMode();

    public abstract void setTextZoom(int textZoom);

    public abstract int getTextZoom();
}
