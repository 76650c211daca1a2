/*
 * Runs the WebView facade on the real runtime and system engine under Robolectric, checking that
 * each job reaches the hosted platform WebView. EngineShadow replaces Robolectric's WebView
 * shadow. It routes measuring, framing, keys, focus and long clicks to plain View code, records
 * touches, initial scale, zoom and renderer priority, and inherits ShadowWebView's records of
 * loads, history, clients and lifecycle calls. newWebView and engineOf are shared with
 * WebViewRulesTest. Each test drives the facade, then reads the state back from the platform view
 * or its shadow, idling the main looper where callbacks are posted.
 */
package com.melneza.webkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** The facade's jobs on the system engine, through the real runtime and engine. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebViewTest.EngineShadow.class)
public class WebViewTest {

    /**
     * Under Robolectric the framework WebView hands its view calls to an empty engine. This one
     * gives them plain View handling, as the engine does, and keeps what the facade passes on.
     */
    @Implements(android.webkit.WebView.class)
    public static class EngineShadow extends ShadowWebView {
        /**
         * The platform WebView this shadow belongs to. The reflector calls View's own code on it.
         */
        @RealObject
        android.webkit.WebView real;
        int initialScale;
        float zoomedBy;
        /**
         * Starts at -1, which differs from every platform renderer priority constant, so an unset
         * priority shows up as unset.
         */
        int priority = -1;
        /**
         * Stays -1 until a touch reaches the engine's onTouchEvent.
         */
        float touchX = -1;

        @ForType(View.class)
        interface ViewMethods {
            @Direct
            void onMeasure(int widthSpec, int heightSpec);

            @Direct
            boolean setFrame(int left, int top, int right, int bottom);

            @Direct
            boolean dispatchKeyEvent(KeyEvent event);

            @Direct
            boolean requestFocus(int direction, Rect previous);

            @Direct
            boolean performLongClick();
        }

        private ViewMethods view() {
            return reflector(ViewMethods.class, real);
        }

        @Implementation
        protected void onMeasure(int widthSpec, int heightSpec) {
            // Gives the platform view a normal View size from the specs.
            // withoutEngineControlsTheBarsFrameThePage reads that measured height.
            view().onMeasure(widthSpec, heightSpec);
        }

        @Implementation
        protected boolean setFrame(int left, int top, int right, int bottom) {
            // Sets the real frame, so getTop and getBottom of the engine view follow the facade's
            // layout and scrolling.
            return view().setFrame(left, top, right, bottom);
        }

        @Implementation
        protected boolean dispatchKeyEvent(KeyEvent event) {
            return view().dispatchKeyEvent(event);
        }

        @Implementation
        protected boolean requestFocus(int direction, Rect previous) {
            return view().requestFocus(direction, previous);
        }

        /**
         * The Java method name differs from the shadowed one, so methodName tells Robolectric
         * which method this is.
         */
        @Implementation(methodName = "performLongClick")
        protected boolean longClick() {
            return view().performLongClick();
        }

        @Implementation(methodName = "onTouchEvent")
        protected boolean touch(MotionEvent event) {
            // Records x in the engine view's own coordinates and always consumes the event.
            touchX = event.getX();
            return true;
        }

        @Implementation
        protected void setInitialScale(int scaleInPercent) {
            initialScale = scaleInPercent;
        }

        @Implementation
        protected void zoomBy(float zoomFactor) {
            zoomedBy = zoomFactor;
        }

        @Implementation
        protected void setRendererPriorityPolicy(int priority, boolean waivedWhenNotVisible) {
            // Keeps only the priority. The waived flag is dropped.
            this.priority = priority;
        }
    }

    private Context context;
    private WebView webView;

    static WebView newWebView(Context context) {
        // Sets up the runtime before each facade is built. Under Robolectric auto mode selects the
        // system engine.
        XbsRuntime.initialize(context, XbsConfig.auto());
        return new WebView(context);
    }

    static android.webkit.WebView engineOf(WebView view) {
        // The facade hosts its engine view as child 0. After destroy removes that child this
        // returns null.
        return (android.webkit.WebView) view.getChildAt(0);
    }

    private EngineShadow engine() {
        return (EngineShadow) shadowOf(engineOf(webView));
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        webView = newWebView(context);
    }

    @Test
    public void constructorsHostTheSystemEngineAndApplyXmlAttributes() {
        assertEquals(EngineType.SYSTEM, XbsRuntime.getEngineInfo().getEngineType());
        assertEquals(1, webView.getChildCount());
        // Attributes given to the facade are applied to its engine view.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.scrollbars, "vertical")
                .addAttribute(android.R.attr.longClickable, "true")
                .addAttribute(android.R.attr.overScrollMode, "never")
                .build();
        WebView inflated = new WebView(context, attrs);
        View engine = inflated.getChildAt(0);
        assertTrue(engine.isVerticalScrollBarEnabled());
        // Only vertical scrollbars were asked for, so horizontal ones stay off.
        assertFalse(engine.isHorizontalScrollBarEnabled());
        assertTrue(engine.isLongClickable() && inflated.isLongClickable());
        assertEquals(View.OVER_SCROLL_NEVER, engine.getOverScrollMode());
    }

    @Test
    public void loadingGoesToTheEngine() {
        webView.loadUrl("https://example.test/a");
        // ShadowWebView keeps the last URL, headers, data and reload count that the facade passed
        // on.
        assertEquals("https://example.test/a", engine().getLastLoadedUrl());
        webView.loadUrl("https://example.test/b", Map.of("X-Test", "1"));
        assertEquals(Map.of("X-Test", "1"), engine().getLastAdditionalHttpHeaders());
        webView.loadData("<p>a</p>", "text/html", "utf-8");
        assertEquals("<p>a</p>", engine().getLastLoadData().data);
        webView.loadDataWithBaseURL("https://example.test/", "<p>b</p>", "text/html", "utf-8", null);
        assertEquals("https://example.test/", engine().getLastLoadDataWithBaseURL().baseUrl);
        webView.reload();
        assertEquals(1, engine().getReloadInvocations());
        // Only checked not to throw.
        webView.stopLoading();
        // A null URL is refused by the facade with NullPointerException.
        assertThrows(NullPointerException.class, () -> webView.loadUrl(null));
    }

    @Test
    public void historyAndCache() {
        // History is pushed into the shadow directly, so canGoBack and canGoForward read the
        // engine's list: two entries, positioned at the last.
        engine().pushEntryToHistory("https://example.test/a");
        engine().pushEntryToHistory("https://example.test/b");
        assertTrue(webView.canGoBack());
        assertFalse(webView.canGoForward());
        webView.clearHistory();
        assertTrue(engine().wasClearHistoryCalled());
        webView.clearCache(true);
        assertTrue(engine().didClearCacheIncludeDiskFiles());
    }

    @Test
    public void javascriptInterfacesAreAddedAndRemoved() {
        Object bridge = new Object();
        webView.addJavascriptInterface(bridge, "bridge");
        assertSame(bridge, engine().getJavascriptInterface("bridge"));
        webView.removeJavascriptInterface("bridge");
        assertNull(engine().getJavascriptInterface("bridge"));
    }

    @Test
    public void clientsHearTheEngineAsTheFacade() {
        List<Object> heard = new ArrayList<>();
        List<Integer> progress = new ArrayList<>();
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                heard.add(view);
                heard.add(url);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progress.add(newProgress);
            }
        });
        // The listener adds only the MIME type, so heard should end up as view, URL, then MIME
        // type.
        webView.setDownloadListener((url, agent, disposition, mime, length) -> heard.add(mime));
        // Makes the shadow run a successful load's client callbacks on the next loadUrl.
        engine().performSuccessfulPageLoadClientCallbacks();
        webView.loadUrl("https://example.test/");
        // Callbacks posted to the main looper run here, before the download is simulated.
        shadowOf(Looper.getMainLooper()).idle();
        engine().getDownloadListener().onDownloadStart("https://example.test/f", "ua", "", "text/plain", 1);
        // The client gets the facade, not the platform view.
        assertEquals(List.of(webView, "https://example.test/", "text/plain"), heard);
        assertTrue(progress.contains(80));
    }

    @Test
    public void settingsReachTheEngine() {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Read back through the platform settings, so the value was written through the wrapper.
        assertTrue(engineOf(webView).getSettings().getJavaScriptEnabled());
    }

    @Test
    public void zoomAndInitialScale() {
        webView.setInitialScale(120);
        webView.zoomBy(2f);
        assertEquals(120, engine().initialScale);
        assertEquals(2f, engine().zoomedBy, 0f);
        // A tiny factor and NaN are rejected by the facade, while 2 reaches the engine unchanged.
        assertThrows(IllegalArgumentException.class, () -> webView.zoomBy(0.001f));
        assertThrows(IllegalArgumentException.class, () -> webView.zoomBy(Float.NaN));
        assertEquals(engineOf(webView).canZoomIn(), webView.canZoomIn());
        assertEquals(engineOf(webView).canZoomOut(), webView.canZoomOut());
        // Only checked not to throw, because the shadow does not record these calls.
        webView.zoomIn();
        webView.zoomOut();
    }

    @Test
    public void scrollingMovesTheEngineAndTheFacadeFollows() {
        // scrollTo moves the engine, and the facade's scrollY is read back from it.
        webView.scrollTo(0, 40);
        assertEquals(40, engineOf(webView).getScrollY());
        assertEquals(40, webView.getScrollY());
        // The engine view is moved along, so it stays in the facade's visible area.
        assertEquals(40, engineOf(webView).getTop());
        webView.scrollBy(5, 10);
        // scrollBy is relative, so x goes from 0 to 5.
        assertEquals(5, webView.getScrollX());
        // A scroll the engine makes by itself reaches the facade too.
        engineOf(webView).scrollTo(0, 70);
        assertEquals(70, webView.getScrollY());
    }

    @Test
    public void scrollbarFocusAndLongClickFlagsGoToTheEngineView() {
        View engine = engineOf(webView);
        webView.setVerticalScrollBarEnabled(false);
        webView.setScrollbarFadingEnabled(false);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        // Checked on both views: the flag is passed to the engine and the facade reports it too.
        assertFalse(engine.isVerticalScrollBarEnabled() || webView.isVerticalScrollBarEnabled());
        assertFalse(webView.isScrollbarFadingEnabled());
        assertEquals(View.SCROLLBARS_OUTSIDE_OVERLAY, engine.getScrollBarStyle());
        webView.setFocusable(false);
        assertFalse(engine.isFocusable() || webView.isFocusable());
        webView.setFocusableInTouchMode(true);
        assertTrue(engine.isFocusableInTouchMode() && webView.isFocusableInTouchMode());
        webView.setLongClickable(false);
        assertFalse(engine.isLongClickable() || webView.isLongClickable());
    }

    @Test
    public void longClickTouchFocusAndKeysReachTheAppAsTheFacade() {
        List<Object> heard = new ArrayList<>();
        webView.setOnLongClickListener(v -> heard.add(v));
        webView.setOnTouchListener((v, e) -> heard.add(v));
        webView.setOnFocusChangeListener((v, hasFocus) -> heard.add(hasFocus));
        webView.setOnKeyListener((v, code, e) -> heard.add(code));
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        // Laid out 100 × 100 so the touch at (10, 10) lands inside.
        webView.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        webView.layout(0, 0, 100, 100);

        assertTrue(webView.performLongClick());
        long now = SystemClock.uptimeMillis();
        assertTrue(webView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0)));
        assertTrue(webView.requestFocus());
        assertTrue(webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        // Each listener received the facade, not the engine view, and the key code passes through
        // unchanged. The order follows the calls above.
        assertEquals(List.of(webView, webView, true, KeyEvent.KEYCODE_A), heard);
    }

    @Test
    public void touchesGivenToTheFacadeReachTheEngineInItsCoordinates() {
        // Shifts the engine view 40 px right inside the facade, so x = 100 on the facade becomes
        // 100 − 40 = 60 for the engine.
        engineOf(webView).offsetLeftAndRight(40);
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 10, 0);
        assertTrue(webView.onTouchEvent(event));
        assertEquals(60f, engine().touchX, 0f);
        // The caller's event keeps its own x, so the facade does not leave it shifted.
        assertEquals(100f, event.getX(), 0f);
    }

    @Test
    public void overScrollModeAndBackgroundColour() {
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        assertEquals(View.OVER_SCROLL_NEVER, engineOf(webView).getOverScrollMode());
        assertEquals(View.OVER_SCROLL_NEVER, webView.getOverScrollMode());
        // 7 is none of the platform modes ALWAYS (0), IF_CONTENT_SCROLLS (1) or NEVER (2), so it
        // is refused.
        assertThrows(IllegalArgumentException.class, () -> webView.setOverScrollMode(7));
        webView.setBackgroundColor(Color.RED);
        assertEquals(Color.RED, engine().getBackgroundColor());
    }

    @Test
    public void pauseResumeTimersAndRendererPriority() {
        webView.onPause();
        webView.onResume();
        webView.pauseTimers();
        webView.resumeTimers();
        assertTrue(engine().wasOnPauseCalled() && engine().wasOnResumeCalled());
        webView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_BOUND, true);
        // The same value arrives at the platform call, since the library's priority constants are
        // the platform's.
        assertEquals(WebView.RENDERER_PRIORITY_BOUND, engine().priority);
    }

    @Test
    public void launchIntentsNeedAnEngineWithTheLaunchContract() {
        // The packet is checked first; the system engine then has no launch contract.
        assertThrows(NullPointerException.class, () -> webView.dispatchLaunchIntent(null, "token"));
        assertThrows(UnsupportedOperationException.class,
                () -> webView.dispatchLaunchIntent(new Intent(Intent.ACTION_VIEW), "token"));
    }

    @Test
    public void destroyTearsDownOnceAndLoadsAreRefusedAfter() {
        android.webkit.WebView engine = engineOf(webView);
        webView.destroy();
        // The second destroy has no further effect. The engine was destroyed and the child
        // removed.
        webView.destroy();
        assertTrue(shadowOf(engine).wasDestroyCalled());
        assertEquals(0, webView.getChildCount());
        // After destroy, both loads and settings reads throw IllegalStateException.
        assertThrows(IllegalStateException.class, () -> webView.loadUrl("https://example.test/"));
        assertThrows(IllegalStateException.class, () -> webView.getSettings().getJavaScriptEnabled());
    }
}
