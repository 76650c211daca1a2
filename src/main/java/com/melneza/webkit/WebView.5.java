package com.melneza.webkit;

import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.FrameLayout;
import com.melneza.webkit.internal.EngineBackend;
import com.melneza.webkit.internal.ViewBinding;
import com.melneza.webkit.internal.ViewDelegate;
import com.melneza.webkit.internal.ViewOffsetHelper;
import com.melneza.webkit.internal.analytics.AnalyticsLogStrings;
import java.util.Map;
import java.util.Objects;

import org.tukaani.xz.delta._u6dfu6e0u6e4u6e3u6e0;

public class WebView extends FrameLayout {
  private final ViewBinding binding;
  private EngineBackend backend;
  private ViewOffsetHelper scrollMirror;
  private boolean dispatchingTouch;
  private boolean replacingBackend;
  private boolean drawingFacadeDecorations;
  private ViewDelegate viewDelegate;

  @Override
  public boolean isHorizontalScrollBarEnabled() {
    // The frame's own foreground drawing never shows scrollbars.
    if (drawingFacadeDecorations) {
      return false;
    }
    if (viewDelegate == null) {
      return super.isHorizontalScrollBarEnabled();
    }
    return viewDelegate.getView().isHorizontalScrollBarEnabled();
  }

  @Override
  public boolean isScrollbarFadingEnabled() {
    if (viewDelegate == null) {
      return super.isScrollbarFadingEnabled();
    }
    return viewDelegate.getView().isScrollbarFadingEnabled();
  }

  @Override
  public boolean isVerticalScrollBarEnabled() {
    // The frame's own foreground drawing never shows scrollbars.
    if (drawingFacadeDecorations) {
      return false;
    }
    if (viewDelegate == null) {
      return super.isVerticalScrollBarEnabled();
    }
    return viewDelegate.getView().isVerticalScrollBarEnabled();
  }

  public void loadData(String data, String mimeType, String encoding) {
    checkThread();
    binding.ensureReady();
    backend.loadData(data, mimeType, encoding);
  }

  public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
    checkThread();
    binding.ensureReady();
    backend.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
  }

  /**
   * Loads a page unless a pending proxy request rejects it.
   *
   * @param url URL to load.
   */
  public void loadUrl(String url) {
    checkThread();
    binding.ensureReady();
    Objects.requireNonNull(url, AnalyticsLogStrings.decode(encodedStrings, 381, 3, 531));
    // When the pending proxy request rejects the URL, the backend is never asked to load it.
    if (!rejectPendingProxyRequest(url, null)) {
      backend.loadUrl(url);
    }
  }

  /**
   * Loads a page with headers unless a pending proxy request rejects it.
   *
   * @param url URL to load.
   * @param headers Request headers.
   */
  public void loadUrl(String url, Map<String, String> headers) {
    checkThread();
    binding.ensureReady();
    Objects.requireNonNull(url, _u6dfu6e0u6e4u6e3u6e0._۟ۦۢ۟ۢ(encodedStrings, 384, 3, 1507));
    if (!rejectPendingProxyRequest(url, headers)) {
      backend.loadUrl(url, headers);
    }
  }

  @Override
  public boolean onCheckIsTextEditor() {
    if (viewDelegate == null) {
      return super.onCheckIsTextEditor();
    }
    // When input is suppressed, the frame never claims to be a text editor, matching the null
    // connection below.
    return binding.suppressesInput() ? false : viewDelegate.getView().onCheckIsTextEditor();
  }

  @Override
  public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
    if (viewDelegate == null) {
      return super.onCreateInputConnection(outAttrs);
    }
    return binding.suppressesInput() ? null : viewDelegate.getView().onCreateInputConnection(outAttrs);
  }

  @Override
  public void onDrawForeground(Canvas canvas) {
    // The flag makes both scrollbar getters return false during this call, and finally clears it
    // even if drawing throws.
    drawingFacadeDecorations = true;
    try {
      super.onDrawForeground(canvas);
    } finally {
      drawingFacadeDecorations = false;
    }
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    // The mirror may not exist yet, so layout can run without it.
    if (scrollMirror == null) {
      return;
    }
    scrollMirror.sync();
  }

  public void onPause() {
    checkThread();
    backend.onPause();
  }

  public void onResume() {
    checkThread();
    backend.onResume();
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    if (viewDelegate == null) {
      return super.onTouchEvent(ev);
    }
    // While the backend is being replaced, touches are consumed by no one and reported as
    // unhandled.
    if (!binding.acceptsTouch() || replacingBackend) {
      return false;
    }
    // A nested touch that arrives during dispatch is refused unless the delegate allows re-entry.
    if (dispatchingTouch && !viewDelegate.allowsReentrantTouch()) {
      return false;
    }
    // Translate the event into the engine view's coordinates while it is dispatched.
    View backendView = viewDelegate.getView();
    float offsetX = getScrollX() - backendView.getLeft();
    float offsetY = getScrollY() - backendView.getTop();
    // With no offset the event is passed unchanged, so no shift or restore is needed.
    if (offsetX == 0f && offsetY == 0f) {
      return backend.onViewTouchEvent(ev);
    }
    // Shift the event so it is relative to the engine view, e.g. scrollX 0 and a view left of 40
    // give offsetX -40, so x=100 arrives as 60.
    ev.offsetLocation(offsetX, offsetY);
    try {
      return backend.onViewTouchEvent(ev);
    } finally {
      ev.offsetLocation(-offsetX, -offsetY);
    }
  }

  public void pauseTimers() {
    checkThread();
    backend.pauseTimers();
  }

}
