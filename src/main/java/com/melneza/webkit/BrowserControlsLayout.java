package com.melneza.webkit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.melneza.webkit.internal.BrowserControlsBackend;

/**
 * Hosts a WebView with bars above and below its page (browser controls). On an engine that has
 * browser controls, the engine moves the bars out of view as the page scrolls; on other engines
 * the bars stay and the WebView is laid out between them. A WebView belongs to at most one such
 * layout at a time. Used on the main thread only.
 */
public class BrowserControlsLayout extends FrameLayout {
    private WebView webView;
    private View topControls;
    private View bottomControls;
    private BrowserControlsBackend controls;

    public BrowserControlsLayout(Context context) {
        super(context);
    }

    public BrowserControlsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Makes the WebView this layout's page; null lets the current one go. Throws
     * IllegalStateException while another layout holds the WebView.
     */
    public void setWebView(WebView view) {
        if (view == webView) {
            return;
        }
        if (view != null) {
            view.claimBrowserControls(this);
        }
        if (webView != null) {
            unbind();
            webView.releaseBrowserControls(this);
            removeView(webView);
        }
        webView = view;
        if (view != null) {
            // Index 0 keeps the bars drawn over the page.
            addView(view, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            bind();
        }
    }

    /** Either bar may be null. */
    public void setControls(View top, View bottom) {
        removeView(topControls);
        removeView(bottomControls);
        topControls = top;
        bottomControls = bottom;
        if (top != null) {
            addView(top, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
        }
        if (bottom != null) {
            addView(bottom, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int topHeight = topControls == null ? 0 : topControls.getHeight();
        int bottomHeight = bottomControls == null ? 0 : bottomControls.getHeight();
        if (controls != null) {
            controls.setControlsHeight(topHeight, bottomHeight);
        } else if (webView != null) {
            int pageHeight = getHeight() - topHeight - bottomHeight;
            webView.measure(MeasureSpec.makeMeasureSpec(webView.getWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(pageHeight, MeasureSpec.EXACTLY));
            webView.layout(webView.getLeft(), topHeight, webView.getRight(), topHeight + pageHeight);
        }
    }

    void onBackendWillChange() {
        unbind();
    }

    void onBackendChanged() {
        bind();
    }

    void onWebViewDestroyed() {
        unbind();
        removeView(webView);
        webView = null;
    }

    private void bind() {
        controls = webView.browserControlsBackend();
        if (controls != null) {
            controls.setOffsetListener((topOffset, bottomOffset) -> {
                // Offsets run from 0 (shown) to minus the height (hidden); the bottom bar moves down.
                if (topControls != null) {
                    topControls.setTranslationY(topOffset);
                }
                if (bottomControls != null) {
                    bottomControls.setTranslationY(-bottomOffset);
                }
            });
        }
        requestLayout();
    }

    private void unbind() {
        if (controls != null) {
            controls.setOffsetListener(null);
            controls = null;
        }
        if (topControls != null) {
            topControls.setTranslationY(0);
        }
        if (bottomControls != null) {
            bottomControls.setTranslationY(0);
        }
    }
}
