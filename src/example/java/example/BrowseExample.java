package example;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.melneza.webkit.InitializationResult;
import com.melneza.webkit.WebView;
import com.melneza.webkit.WebViewClient;
import com.melneza.webkit.XbsConfig;
import com.melneza.webkit.XbsRuntime;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Does an app's part, with Robolectric as the device: an Activity initializes XbsRuntime, builds a
 * WebView, sets a WebViewClient and loads each URL given on the command line in turn, printing the
 * initialization state, the engine info and what the WebView reports back for each URL.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = BrowseExample.LoadingWebView.class)
public class BrowseExample {

    public static void main(String[] args) {
        System.setProperty("example.urls", String.join(" ", args));
        org.junit.runner.Result result = new JUnitCore().run(BrowseExample.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void browse() {
        Robolectric.buildActivity(BrowseActivity.class).setup();
        ShadowLooper.idleMainLooper();
    }

    public static class BrowseActivity extends Activity {
        private final Deque<String> urls = new ArrayDeque<>(Arrays.asList(System.getProperty("example.urls", "").trim().split("\\s+")));

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            InitializationResult result = XbsRuntime.initialize(this, XbsConfig.auto());
            System.out.println("state: " + XbsRuntime.getInitializationState());
            System.out.println("engine: " + result.getEngineInfo() + " (fallback reason: " + result.getFallbackReason() + ")");
            WebView webView = new WebView(this);
            setContentView(webView);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    System.out.println("started: " + url);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    System.out.println("finished: " + url);
                    loadNext(view);
                }
            });
            loadNext(webView);
        }

        private void loadNext(WebView webView) {
            String url = urls.poll();
            if (url != null && !url.isEmpty()) {
                webView.loadUrl(url);
            }
        }
    }

    /** The device's WebView: Robolectric's, told to report each page it is asked for as loaded. */
    @Implements(android.webkit.WebView.class)
    public static class LoadingWebView extends ShadowWebView {
        @Implementation
        @Override
        protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
            performSuccessfulPageLoadClientCallbacks();
            super.loadUrl(url, additionalHttpHeaders);
        }
    }
}
