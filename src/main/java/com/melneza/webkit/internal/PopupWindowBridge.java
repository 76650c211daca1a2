package com.melneza.webkit.internal;

import com.melneza.webkit.WebView;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Lets an engine claim the WebView an app hands back for a popup window (through
 * WebView.WebViewTransport). Each fully built WebView registers its access here until destroyed.
 * Used on the main thread only.
 */
public final class PopupWindowBridge {

    /** What a WebView lets the bridge do with it. */
    public interface Access {
        EngineBackend backend();

        void claim();
    }

    private static final Map<WebView, Access> views = new WeakHashMap<>();

    private PopupWindowBridge() {
    }

    public static void register(WebView view, Access access) {
        views.put(view, access);
    }

    public static void unregister(WebView view) {
        views.remove(view);
    }

    /**
     * Claims child as the popup of the engine owner, which must accept the child's backend as its
     * target first. Returns the child's backend.
     */
    public static EngineBackend claimTarget(WebView host, EngineBackend owner, WebView child) {
        Access access = views.get(child);
        if (access == null || child == host) {
            throw new IllegalArgumentException("popup target is not a live WebView");
        }
        EngineBackend target = access.backend();
        owner.validatePopupTarget(target);
        access.claim();
        return target;
    }
}
