/*
 * Drives the library WebView through the platform android.webkit.WebView it holds as a child.
 * Tests call the platform client and chrome client that Robolectric's shadow recorded, exactly as
 * the engine would. They then check what reaches the library's WebViewClient and WebChromeClient
 * and what goes back to the page. setUp builds a fresh activity, library view and platform view
 * for each test. The tests cover converting requests, responses and errors, prompts and console
 * levels, clearing the download listener, how long permission and geolocation requests live,
 * custom view rules, popup windows and behaviour after destroy.
 */
package com.melneza.webkit.internal.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.GeolocationPermissions;

import com.melneza.webkit.ConsoleMessage;
import com.melneza.webkit.JsPromptResult;
import com.melneza.webkit.PermissionRequest;
import com.melneza.webkit.WebChromeClient;
import com.melneza.webkit.WebResourceError;
import com.melneza.webkit.WebResourceRequest;
import com.melneza.webkit.WebResourceResponse;
import com.melneza.webkit.WebView;
import com.melneza.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SystemWebEngineTest {

    /** A page's permission request, recording the answer it gets. */
    private static final class PageRequest extends android.webkit.PermissionRequest {
        /**
         * Null until answered. Afterwards it holds "deny" or "grant" followed by the granted
         * resources.
         */
        String answer;

        @Override
        public Uri getOrigin() {
            return Uri.parse("https://page.test/");
        }

        @Override
        public String[] getResources() {
            // The page asks for video capture only, so a grant of anything else goes beyond the
            // request.
            return new String[] {RESOURCE_VIDEO_CAPTURE};
        }

        @Override
        public void grant(String[] resources) {
            answer = "grant " + Arrays.toString(resources);
        }

        @Override
        public void deny() {
            answer = "deny";
        }
    }

    private Activity activity;
    private WebView webView;
    private android.webkit.WebView platform;

    @Before
    public void setUp() {
        // setup() takes the activity through its lifecycle, so views built on it have a live
        // context.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        webView = new WebView(activity);
        // The platform view is looked up among the library view's children for the shadow calls
        // below.
        platform = platformOf(webView);
    }

    private static android.webkit.WebView platformOf(WebView view) {
        // Only direct children are searched. The first platform WebView found is returned, and if
        // there is none the test fails.
        for (int i = 0; i < view.getChildCount(); i++) {
            if (view.getChildAt(i) instanceof android.webkit.WebView) {
                return (android.webkit.WebView) view.getChildAt(i);
            }
        }
        throw new AssertionError("no engine view");
    }

    private android.webkit.WebViewClient platformClient() {
        // The shadow returns the client the library installed on the platform view, which forwards
        // into the library's own clients.
        return shadowOf(platform).getWebViewClient();
    }

    private android.webkit.WebChromeClient platformChrome() {
        return shadowOf(platform).getWebChromeClient();
    }

    private static void idle() {
        // Runs the tasks posted to the main looper, such as a sent window message.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void requestCallbacksConvertBothWays() throws Exception {
        AtomicReference<String> seen = new AtomicReference<>();
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Records the request as the library client sees it. A single-entry map prints as
                // {H=v}.
                seen.set(request.getMethod() + " " + request.getUrl() + " " + request.getRequestHeaders());
                // Status 203 and reason "Mine" must come through on the platform response
                // unchanged.
                return new WebResourceResponse("text/plain", "utf-8", 203, "Mine",
                        Collections.singletonMap("X-A", "1"), new ByteArrayInputStream(new byte[] {7}));
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                seen.set(error.getErrorCode() + " " + error.getDescription() + " " + request.isForMainFrame());
            }
        });
        android.webkit.WebResourceRequest request = new android.webkit.WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://b.test/x"); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "POST"; }
            public Map<String, String> getRequestHeaders() { return Collections.singletonMap("H", "v"); }
        };

        // The platform callback goes through the library client, and its response is converted
        // back to a platform response.
        android.webkit.WebResourceResponse response = platformClient().shouldInterceptRequest(platform, request);
        assertEquals("POST https://b.test/x {H=v}", seen.get());
        assertEquals(203, response.getStatusCode());
        assertEquals("Mine", response.getReasonPhrase());
        assertEquals("text/plain", response.getMimeType());
        // The stream is passed through as given, so its single byte 7 is read back.
        assertEquals(7, response.getData().read());

        // Error code -2, its description and the main-frame flag of the request all reach the
        // library's onReceivedError.
        platformClient().onReceivedError(platform, request, new android.webkit.WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "host lookup"; }
        });
        assertEquals("-2 host lookup true", seen.get());
    }

    @Test
    public void dialogsAndConsoleReachTheChromeClient() {
        List<ConsoleMessage.MessageLevel> levels = new ArrayList<>();
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                // The library client's confirm must reach the platform JsPromptResult, whose
                // receiver stores the text it was given.
                result.confirm(defaultValue + "!");
                return true;
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage message) {
                levels.add(message.messageLevel());
                return true;
            }
        });
        AtomicReference<String> answer = new AtomicReference<>();
        android.webkit.JsPromptResult prompt = new android.webkit.JsPromptResult(
                r -> answer.set(((android.webkit.JsPromptResult) r).getStringResult()));

        assertTrue(platformChrome().onJsPrompt(platform, "https://a.test/", "name?", "ann", prompt));
        assertEquals("ann!", answer.get());

        // Each platform level maps to the library level of the same name.
        List<ConsoleMessage.MessageLevel> expected = new ArrayList<>();
        // Each platform console level is sent in turn. valueOf would throw if a platform level had
        // no library level of the same name.
        for (android.webkit.ConsoleMessage.MessageLevel level : android.webkit.ConsoleMessage.MessageLevel.values()) {
            platformChrome().onConsoleMessage(new android.webkit.ConsoleMessage("m", "s", 1, level));
            expected.add(ConsoleMessage.MessageLevel.valueOf(level.name()));
        }
        assertEquals(expected, levels);
    }

    @Test
    public void clearingTheDownloadListenerClearsThePlatformOne() {
        webView.setDownloadListener((url, userAgent, disposition, mimetype, length) -> { });
        // Setting null must leave the platform view with no listener at all.
        webView.setDownloadListener(null);
        assertNull(shadowOf(platform).getDownloadListener());
    }

    @Test
    public void permissionRequestsEndWithTheirClientOrPage() {
        List<PermissionRequest> received = new ArrayList<>();
        List<PermissionRequest> cancelled = new ArrayList<>();
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                received.add(request);
            }

            @Override
            public void onPermissionRequestCanceled(PermissionRequest request) {
                cancelled.add(request);
            }
        });

        // A grant beyond what the page asked for denies the whole request.
        PageRequest overreach = new PageRequest();
        platformChrome().onPermissionRequest(overreach);
        // Asking for audio when the page asked only for video leads to a full denial, not a
        // partial grant.
        received.get(0).grant(new String[] {android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE});
        assertEquals("deny", overreach.answer);

        // A new page cancels the open request; the client's late answer no longer reaches it.
        PageRequest open = new PageRequest();
        platformChrome().onPermissionRequest(open);
        // Starting a new page denies the open request and passes the same request object to
        // onPermissionRequestCanceled.
        platformClient().onPageStarted(platform, "https://next.test/", null);
        assertEquals("deny", open.answer);
        assertSame(received.get(1), cancelled.get(0));
        // The grant comes after cancellation, so the page's answer stays "deny".
        received.get(1).grant(open.getResources());
        assertEquals("deny", open.answer);

        // A new chrome client cancels it too.
        PageRequest third = new PageRequest();
        platformChrome().onPermissionRequest(third);
        // Swapping the chrome client denies the open request. The old client is told too, which
        // makes two cancellations.
        webView.setWebChromeClient(new WebChromeClient());
        assertEquals("deny", third.answer);
        assertEquals(2, cancelled.size());
    }

    @Test
    public void geolocationPromptBelongsToTheClientThatShowedIt() {
        List<String> events = new ArrayList<>();
        AtomicReference<GeolocationPermissions.Callback> shown = new AtomicReference<>();
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                shown.set(callback);
            }

            @Override
            public void onGeolocationPermissionsHidePrompt() {
                events.add("hidden");
            }
        });
        GeolocationPermissions.Callback page = (origin, allow, retain) -> events.add(origin + " " + allow + " " + retain);
        // The platform chrome client is kept from before the swap so that it can still deliver
        // prompts later.
        android.webkit.WebChromeClient chrome = platformChrome();

        chrome.onGeolocationPermissionsShowPrompt("https://g.test", page);
        // Swapping clients makes the old client hide its prompt.
        webView.setWebChromeClient(new WebChromeClient());
        // After the swap the page gets only the one denial, false and false. The old client's late
        // allow is not passed on as an allow.
        shown.get().invoke("https://g.test", true, true);

        assertEquals(Arrays.asList("hidden", "https://g.test false false"), events);

        // After destroy a prompt is denied at once.
        webView.destroy();
        // After destroy a prompt is answered at once with a denial, which is the third event.
        chrome.onGeolocationPermissionsShowPrompt("https://h.test", page);
        assertEquals("https://h.test false false", events.get(2));
    }

    @Test
    public void customViewIsSingleAndHiddenOnlyFromTheMainThread() throws Exception {
        List<String> events = new ArrayList<>();
        AtomicReference<WebChromeClient.CustomViewCallback> hide = new AtomicReference<>();
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                hide.set(callback);
            }

            @Override
            public void onHideCustomView() {
                events.add("client hide");
            }
        });
        View video = new View(activity);
        // A second custom view while one is showing is dismissed at once through its own callback.
        // The first one stays shown.
        platformChrome().onShowCustomView(video, () -> events.add("first hidden"));
        platformChrome().onShowCustomView(video, () -> events.add("second hidden"));
        assertEquals(Collections.singletonList("second hidden"), events);

        AtomicReference<Throwable> offMain = new AtomicReference<>();
        // Hiding from a worker thread must throw IllegalStateException. The throwable is captured
        // so the main thread can check it.
        Thread worker = new Thread(() -> {
            try {
                hide.get().onCustomViewHidden();
            } catch (Throwable t) {
                offMain.set(t);
            }
        });
        worker.start();
        worker.join();
        assertTrue(offMain.get() instanceof IllegalStateException);

        // From the main thread, the first hide tells the client and then the page's first
        // callback. The repeated call adds nothing.
        hide.get().onCustomViewHidden();
        hide.get().onCustomViewHidden();
        assertEquals(Arrays.asList("second hidden", "client hide", "first hidden"), events);
    }

    @Test
    public void aSecondWindowIsRefusedWhileOneIsInFlight() {
        // The popup child is built before the client runs, so onCreateWindow can hand it over
        // straight away.
        WebView child = WebView.createPopup(activity, webView);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                ((WebView.WebViewTransport) resultMsg.obj).setWebView(child);
                // Sending the message lets the library pick up the chosen child once the looper
                // runs it.
                resultMsg.sendToTarget();
                // A second window while this one is in flight is refused.
                assertFalse(platformChrome().onCreateWindow(platform, false, true, windowMessage(platform.new WebViewTransport())));
                return true;
            }
        });
        // The looper recycles a sent message, so the transports are kept apart.
        android.webkit.WebView.WebViewTransport first = platform.new WebViewTransport();

        // The client accepted, so this returns true. idle delivers the message, which puts the
        // child's platform view into the first transport.
        assertTrue(platformChrome().onCreateWindow(platform, false, true, windowMessage(first)));
        idle();

        assertSame(platformOf(child), first.getWebView());
    }

    private Message windowMessage(android.webkit.WebView.WebViewTransport transport) {
        // The handler is on the main looper, so the message is handled only when the test idles
        // it.
        return Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
    }

    @Test
    public void destroyedEngineRefusesCallsAndCallbacks() {
        // The engine is built directly so the test can destroy it and then call into it.
        SystemWebEngine engine = new SystemWebEngine(webView);
        android.webkit.WebChromeClient chrome = shadowOf(engine.getPlatformWebView()).getWebChromeClient();
        List<String> events = new ArrayList<>();
        engine.setFirstVisualCallback(() -> events.add("visual"));
        shadowOf(engine.getPlatformWebView()).getWebViewClient().onPageCommitVisible(engine.getPlatformWebView(), "u");
        // A second commit-visible event adds no second "visual", because the first-visual callback
        // fires once.
        shadowOf(engine.getPlatformWebView()).getWebViewClient().onPageCommitVisible(engine.getPlatformWebView(), "u");
        // The first visual has already happened, so a callback set now runs at once and adds "late
        // visual" before destroy.
        engine.setFirstVisualCallback(() -> events.add("late visual"));

        engine.destroy();

        // After destroy, method calls throw IllegalStateException.
        assertThrows(IllegalStateException.class, engine::canGoBack);
        // Window requests are refused after destroy.
        assertFalse(chrome.onCreateWindow(engine.getPlatformWebView(), false, true, windowMessage(platform.new WebViewTransport())));
        // A custom view shown after destroy is dismissed at once through its callback.
        chrome.onShowCustomView(new View(activity), () -> events.add("dismissed"));
        assertEquals(Arrays.asList("visual", "late visual", "dismissed"), events);
    }
}
