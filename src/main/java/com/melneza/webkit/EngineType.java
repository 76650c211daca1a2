package com.melneza.webkit;

/**
 * The engine kind behind a WebView: the downloaded Chromium kernel or the system WebView.
 */
public enum EngineType {
    XBS,
    SYSTEM
}
