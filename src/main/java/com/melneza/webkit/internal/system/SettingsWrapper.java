/*
 * Adapts the library's WebSettings to one platform android.webkit.WebSettings. Each setter passes
 * its argument unchanged to the same-named platform method, and each getter returns the platform's
 * value as is. The wrapper keeps no copy of any setting, so a read always shows what the platform
 * object currently holds.
 */
package com.melneza.webkit.internal.system;

import com.melneza.webkit.WebSettings;

/**
 * The library settings over the system WebView's own: every call goes straight through.
 */
final class SettingsWrapper extends WebSettings {
    /**
     * The platform settings object that every call goes to. It is set once in the constructor and
     * never replaced.
     */
    private final android.webkit.WebSettings settings;

    SettingsWrapper(android.webkit.WebSettings settings) {
        this.settings = settings;
    }

    /**
     * Writing here is visible through the platform WebView's own getSettings(), as
     * WebViewTest.settingsReachTheEngine checks.
     */
    @Override
    public void setJavaScriptEnabled(boolean flag) {
        settings.setJavaScriptEnabled(flag);
    }

    @Override
    public boolean getJavaScriptEnabled() {
        return settings.getJavaScriptEnabled();
    }

    @Override
    public void setSupportZoom(boolean support) {
        settings.setSupportZoom(support);
    }

    @Override
    public boolean supportZoom() {
        return settings.supportZoom();
    }

    @Override
    public void setSupportMultipleWindows(boolean support) {
        settings.setSupportMultipleWindows(support);
    }

    @Override
    public boolean supportMultipleWindows() {
        return settings.supportMultipleWindows();
    }

    @Override
    public void setJavaScriptCanOpenWindowsAutomatically(boolean flag) {
        settings.setJavaScriptCanOpenWindowsAutomatically(flag);
    }

    @Override
    public boolean getJavaScriptCanOpenWindowsAutomatically() {
        return settings.getJavaScriptCanOpenWindowsAutomatically();
    }
}
