package com.melneza.webkit.internal;

import android.webkit.GeolocationPermissions;

import com.melneza.webkit.WebChromeClient;

/**
 * The one geolocation prompt an engine may have open. The callback handed to the client only
 * answers while its prompt is still the open one.
 */
public final class GeolocationPromptDispatcher {
    private Prompt current;
    private boolean closed;

    /** Opens a prompt on client, replacing (and denying) any open one; after close it denies at once. */
    public void show(WebChromeClient client, String origin, GeolocationPermissions.Callback callback) {
        if (closed) {
            callback.invoke(origin, false, false);
            return;
        }
        cancel();
        Prompt prompt = new Prompt(client, origin, callback);
        current = prompt;
        client.onGeolocationPermissionsShowPrompt(origin, prompt);
    }

    /** The engine dropped the open prompt: its client is told to hide it. */
    public void hide() {
        Prompt prompt = current;
        current = null;
        if (prompt != null) {
            prompt.client.onGeolocationPermissionsHidePrompt();
        }
    }

    /** Denies the open prompt, without keeping the decision, and hides it on its client. */
    public void cancel() {
        Prompt prompt = current;
        if (prompt != null) {
            hide();
            prompt.callback.invoke(prompt.origin, false, false);
        }
    }

    public void close() {
        closed = true;
        cancel();
    }

    private final class Prompt implements GeolocationPermissions.Callback {
        final WebChromeClient client;
        final String origin;
        final GeolocationPermissions.Callback callback;

        Prompt(WebChromeClient client, String origin, GeolocationPermissions.Callback callback) {
            this.client = client;
            this.origin = origin;
            this.callback = callback;
        }

        @Override
        public void invoke(String origin, boolean allow, boolean retain) {
            if (current == this) {
                current = null;
                callback.invoke(origin, allow, retain);
            }
        }
    }
}
