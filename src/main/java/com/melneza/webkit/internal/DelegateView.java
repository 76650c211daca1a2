package com.melneza.webkit.internal;

import android.content.Intent;

import java.util.Objects;

/**
 * A launch packet for WebView.dispatchLaunchIntent: a copy of the launch intent and its data
 * token, as the backend's dispatchLaunch takes them.
 */
public final class DelegateView {
    public final Intent payload;
    public final String token;

    private DelegateView(Intent payload, String token) {
        this.payload = payload;
        this.token = token;
    }

    /** The intent is copied, so later changes by the caller do not reach the engine. */
    public static DelegateView create(Intent launchIntent, String launchDataToken) {
        Objects.requireNonNull(launchIntent, "launchIntent");
        Objects.requireNonNull(launchDataToken, "launchDataToken");
        return new DelegateView(new Intent(launchIntent), launchDataToken);
    }
}
