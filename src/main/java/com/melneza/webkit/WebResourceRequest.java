package com.melneza.webkit;

import android.net.Uri;

import java.util.Map;

/**
 * A request the engine is about to make or has made.
 */
public interface WebResourceRequest {

    Uri getUrl();

    boolean isForMainFrame();

    boolean hasGesture();

    boolean isRedirect();

    String getMethod();

    Map<String, String> getRequestHeaders();
}
