package com.melneza.webkit;

/**
 * The settings of one WebView. Values and constants are the platform's
 * (android.webkit.WebSettings), whatever the engine.
 */
public abstract class WebSettings {

    public abstract void setJavaScriptEnabled(boolean flag);

    public abstract boolean getJavaScriptEnabled();

    public abstract void setSupportZoom(boolean support);

    public abstract boolean supportZoom();

    /** Needed for WebChromeClient.onCreateWindow to be called. */
    public abstract void setSupportMultipleWindows(boolean support);

    public abstract boolean supportMultipleWindows();

    public abstract void setJavaScriptCanOpenWindowsAutomatically(boolean flag);

    public abstract boolean getJavaScriptCanOpenWindowsAutomatically();
}
