package com.melneza.webkit.internal;

import com.melneza.webkit.WebSettings;

import java.util.function.Supplier;

/**
 * The WebSettings a WebView hands out. Each call goes to the settings of the backend current at
 * that moment, so the object stays valid across backend swaps; the guard runs first on every call.
 */
public final class SettingsCopier extends WebSettings {
    private final Supplier<WebSettings> source;
    private final Runnable guard;

    public SettingsCopier(Supplier<WebSettings> source, Runnable guard) {
        this.source = source;
        this.guard = guard;
    }

    /** Copies every setting from one backend's settings to another's. */
    public static void copy(WebSettings from, WebSettings to) {
        to.setJavaScriptEnabled(from.getJavaScriptEnabled());
        to.setSupportZoom(from.supportZoom());
        to.setSupportMultipleWindows(from.supportMultipleWindows());
        to.setJavaScriptCanOpenWindowsAutomatically(from.getJavaScriptCanOpenWindowsAutomatically());
    }

    private WebSettings settings() {
        guard.run();
        return source.get();
    }

    @Override
    public void setJavaScriptEnabled(boolean flag) {
        settings().setJavaScriptEnabled(flag);
    }

    @Override
    public boolean getJavaScriptEnabled() {
        return settings().getJavaScriptEnabled();
    }

    @Override
    public void setSupportZoom(boolean support) {
        settings().setSupportZoom(support);
    }

    @Override
    public boolean supportZoom() {
        return settings().supportZoom();
    }

    @Override
    public void setSupportMultipleWindows(boolean support) {
        settings().setSupportMultipleWindows(support);
    }

    @Override
    public boolean supportMultipleWindows() {
        return settings().supportMultipleWindows();
    }

    @Override
    public void setJavaScriptCanOpenWindowsAutomatically(boolean flag) {
        settings().setJavaScriptCanOpenWindowsAutomatically(flag);
    }

    @Override
    public boolean getJavaScriptCanOpenWindowsAutomatically() {
        return settings().getJavaScriptCanOpenWindowsAutomatically();
    }
}
