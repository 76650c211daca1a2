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
        to.setDomStorageEnabled(from.getDomStorageEnabled());
        to.setUserAgentString(from.getUserAgentString());
        to.setSupportZoom(from.supportZoom());
        to.setBuiltInZoomControls(from.getBuiltInZoomControls());
        to.setUseWideViewPort(from.getUseWideViewPort());
        to.setLoadWithOverviewMode(from.getLoadWithOverviewMode());
        to.setSupportMultipleWindows(from.supportMultipleWindows());
        to.setJavaScriptCanOpenWindowsAutomatically(from.getJavaScriptCanOpenWindowsAutomatically());
        to.setMediaPlaybackRequiresUserGesture(from.getMediaPlaybackRequiresUserGesture());
        to.setCacheMode(from.getCacheMode());
        to.setTextZoom(from.getTextZoom());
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
    public void setDomStorageEnabled(boolean flag) {
        settings().setDomStorageEnabled(flag);
    }

    @Override
    public boolean getDomStorageEnabled() {
        return settings().getDomStorageEnabled();
    }

    @Override
    public void setUserAgentString(String ua) {
        settings().setUserAgentString(ua);
    }

    @Override
    public String getUserAgentString() {
        return settings().getUserAgentString();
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
    public void setBuiltInZoomControls(boolean enabled) {
        settings().setBuiltInZoomControls(enabled);
    }

    @Override
    public boolean getBuiltInZoomControls() {
        return settings().getBuiltInZoomControls();
    }

    @Override
    public void setUseWideViewPort(boolean use) {
        settings().setUseWideViewPort(use);
    }

    @Override
    public boolean getUseWideViewPort() {
        return settings().getUseWideViewPort();
    }

    @Override
    public void setLoadWithOverviewMode(boolean overview) {
        settings().setLoadWithOverviewMode(overview);
    }

    @Override
    public boolean getLoadWithOverviewMode() {
        return settings().getLoadWithOverviewMode();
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

    @Override
    public void setMediaPlaybackRequiresUserGesture(boolean require) {
        settings().setMediaPlaybackRequiresUserGesture(require);
    }

    @Override
    public boolean getMediaPlaybackRequiresUserGesture() {
        return settings().getMediaPlaybackRequiresUserGesture();
    }

    @Override
    public void setCacheMode(int mode) {
        settings().setCacheMode(mode);
    }

    @Override
    public int getCacheMode() {
        return settings().getCacheMode();
    }

    @Override
    public void setTextZoom(int textZoom) {
        settings().setTextZoom(textZoom);
    }

    @Override
    public int getTextZoom() {
        return settings().getTextZoom();
    }
}
