package com.melneza.webkit.internal.system;

import android.net.Uri;

import com.melneza.webkit.PermissionRequest;
import com.melneza.webkit.WebChromeClient;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the permission requests a chrome client has not answered yet. A request the tracker has
 * cancelled no longer reaches the page, whatever its client does with it later.
 */
final class PermissionTracker {
    private final Map<android.webkit.PermissionRequest, Tracked> pending = new LinkedHashMap<>();
    private boolean closed;

    /** Hands the request to client; after close it is denied at once. */
    void request(android.webkit.PermissionRequest request, WebChromeClient client) {
        if (closed) {
            request.deny();
            return;
        }
        Tracked tracked = new Tracked(request, client);
        pending.put(request, tracked);
        client.onPermissionRequest(tracked);
    }

    /** The page withdrew the request: its client is told. */
    void cancel(android.webkit.PermissionRequest request) {
        Tracked tracked = pending.remove(request);
        if (tracked != null) {
            tracked.client.onPermissionRequestCanceled(tracked);
        }
    }

    /** Denies every open request and tells each one's client it was cancelled. */
    void cancelAll() {
        for (Tracked tracked : new ArrayList<>(pending.values())) {
            if (pending.remove(tracked.request) == tracked) {
                tracked.request.deny();
                tracked.client.onPermissionRequestCanceled(tracked);
            }
        }
    }

    void close() {
        closed = true;
        cancelAll();
    }

    private final class Tracked implements PermissionRequest {
        final android.webkit.PermissionRequest request;
        final WebChromeClient client;
        private final PermissionRequest target;

        Tracked(android.webkit.PermissionRequest request, WebChromeClient client) {
            this.request = request;
            this.client = client;
            this.target = WebViewAdapters.toLibraryPermissionRequest(request);
        }

        @Override
        public Uri getOrigin() {
            return target.getOrigin();
        }

        @Override
        public String[] getResources() {
            return target.getResources();
        }

        // Only the first answer to a still-open request reaches the page.
        @Override
        public void grant(String[] resources) {
            if (pending.remove(request) == this) {
                target.grant(resources);
            }
        }

        @Override
        public void deny() {
            if (pending.remove(request) == this) {
                target.deny();
            }
        }
    }
}
