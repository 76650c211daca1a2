package com.melneza.webkit;

/**
 * Hears about downloads the page starts, whatever the engine.
 */
public interface DownloadListener {

    void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength);
}
