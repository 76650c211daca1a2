/*
 * Exercises the WebView facade's guard rules on the system engine under Robolectric. It uses
 * WebViewTest's helpers to build a view after runtime setup and to reach the platform WebView
 * hosted as child 0. Local helpers run a call on another thread and return what it threw, lay a
 * view out at an exact size, and play the engine asking for a popup window through the chrome
 * client the facade installed. The tests cover main-thread checks, input after destroy, refused
 * profile changes, one-time popup claiming, and how BrowserControlsLayout places its bars and owns
 * a view.
 */
package com.melneza.webkit;

import static com.melneza.webkit.WebViewTest.engineOf;
import static com.melneza.webkit.WebViewTest.newWebView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the facade's jobs rest on: threads, destroyed views, profiles, popups, browser controls. */
@RunWith(RobolectricTestRunner.class)
public class WebViewRulesTest {
    private Context context;
    private WebView webView;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        webView = newWebView(context);
    }

    /**
     * Runs the call on a new thread and joins it. Returns what the call threw, or null if it
     * finished normally.
     */
    private static Throwable offMainThread(Runnable call) throws InterruptedException {
        AtomicReference<Throwable> error = new AtomicReference<>();
        Thread thread = new Thread(() -> {
            try {
                call.run();
            } catch (Throwable e) {
                error.set(e);
            }
        });
        thread.start();
        thread.join();
        return error.get();
    }

    private static void layout(View view, int width, int height) {
        // EXACTLY specs followed by layout at the origin give the view exactly width × height.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    /** Has the parent's engine ask for a window and the app hand it child; returns what the engine got. */
    private static android.webkit.WebView openPopup(WebView parent, WebView child) {
        // Plays the app: the client puts the child facade into the transport and sends the message
        // back.
        parent.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean dialog, boolean gesture, Message result) {
                ((WebView.WebViewTransport) result.obj).setWebView(child);
                result.sendToTarget();
                return true;
            }
        });
        android.webkit.WebView engine = engineOf(parent);
        // The engine passes a platform transport. The app's client casts result.obj to the
        // facade's own transport, so the facade has to supply one and carry the chosen child back
        // into this one.
        android.webkit.WebView.WebViewTransport transport = engine.new WebViewTransport();
        Message result = new Handler(Looper.getMainLooper()).obtainMessage(0, transport);
        // Calls the chrome client the facade installed on the platform view, the way the engine
        // does when a page opens a window.
        assertTrue(shadowOf(engine).getWebChromeClient().onCreateWindow(engine, false, true, result));
        // The app answers with sendToTarget, which posts to the main looper. The looper has to run
        // before the transport is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Null when the facade refused the offered child.
        return transport.getWebView();
    }

    @Test
    public void callsOffTheMainThreadAreRefused() throws Exception {
        // Each call throws IllegalStateException off the main thread, and the refused destroy
        // leaves the view alive.
        assertTrue(offMainThread(() -> webView.loadUrl("https://example.test/")) instanceof IllegalStateException);
        assertTrue(offMainThread(webView::destroy) instanceof IllegalStateException);
        assertTrue(offMainThread(() -> new WebView(context)) instanceof IllegalStateException);
        assertFalse(webView.isDestroyed());
    }

    @Test
    public void aDestroyedViewTakesNoInput() {
        // Laid out first so the touch at (10, 10) falls inside the view, which means the false
        // results come from the destroyed state.
        layout(webView, 100, 100);
        webView.destroy();
        long now = SystemClock.uptimeMillis();
        assertFalse(webView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0)));
        assertFalse(webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertFalse(webView.performLongClick());
        assertFalse(webView.requestFocus());
        assertFalse(webView.onCheckIsTextEditor());
        assertNull(webView.onCreateInputConnection(new EditorInfo()));
    }

    @Test
    public void profilesCannotChangeOnTheSystemEngine() {
        assertThrows(UnsupportedOperationException.class, () -> webView.setProfile("work"));
        // An empty profile name is rejected as an argument error.
        assertThrows(IllegalArgumentException.class, () -> WebView.create(context, ""));
        // A view made for a profile may not fall back to the system engine.
        assertThrows(UnsupportedOperationException.class, () -> WebView.create(context, "work"));
        List<ProfileOperationResult> results = new ArrayList<>();
        // The result is delivered through the main looper: the list stays empty until the looper
        // runs, then holds one UNSUPPORTED result.
        webView.switchProfile("work", results::add);
        assertTrue(results.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ProfileOperationResult.Code.UNSUPPORTED, results.get(0).getCode());
        // A null name fails at once rather than being reported through the callback.
        assertThrows(NullPointerException.class, () -> webView.switchProfile(null, results::add));
    }

    @Test
    public void aPopupJoinsItsParentAndIsClaimedOnce() {
        // createPopup gives the popup the parent's profile id.
        WebView popup = WebView.createPopup(context, webView);
        assertEquals(webView.getProfileId(), popup.getProfileId());
        assertSame(engineOf(popup), openPopup(webView, popup));
        // The same popup offered a second time yields null, so one popup can back only one window.
        assertNull(openPopup(webView, popup));
    }

    @Test
    public void onlyAFreshLivePopupViewCanBeClaimed() {
        // A view built with the plain constructor instead of createPopup is refused.
        assertNull(openPopup(webView, new WebView(context)));
        WebView reloaded = WebView.createPopup(context, webView);
        // A reload is enough to make the popup ineligible.
        reloaded.reload();
        assertNull(openPopup(webView, reloaded));
        WebView destroyed = WebView.createPopup(context, webView);
        destroyed.destroy();
        assertNull(openPopup(webView, destroyed));
    }

    private View bar(int height) {
        return new View(context) {
            @Override
            protected void onMeasure(int widthSpec, int heightSpec) {
                // Takes the offered width but always reports the given height, so each bar's size
                // is fixed.
                setMeasuredDimension(getDefaultSize(0, widthSpec), height);
            }
        };
    }

    @Test
    public void withoutEngineControlsTheBarsFrameThePage() {
        BrowserControlsLayout layout = new BrowserControlsLayout(context);
        layout.setWebView(webView);
        // Top bar 20 and bottom bar 30 in a 200-high layout, so the page runs from 20 to 200 − 30
        // = 170.
        layout.setControls(bar(20), bar(30));
        layout(layout, 100, 200);
        assertEquals(20, webView.getTop());
        assertEquals(170, webView.getBottom());
        // The engine's view is measured to the page between the bars, not the whole layout.
        assertEquals(150, engineOf(webView).getMeasuredHeight());
    }

    @Test
    public void browserControlsBelongToOneLayoutAtATime() {
        BrowserControlsLayout first = new BrowserControlsLayout(context);
        BrowserControlsLayout second = new BrowserControlsLayout(context);
        first.setWebView(webView);
        // A view that belongs to one layout cannot be taken by another until it is released with
        // setWebView(null).
        assertThrows(IllegalStateException.class, () -> second.setWebView(webView));
        first.setWebView(null);
        second.setWebView(webView);
        assertSame(second, webView.getParent());
        // destroy also detaches the view from its layout.
        webView.destroy();
        assertNull(webView.getParent());
    }
}
