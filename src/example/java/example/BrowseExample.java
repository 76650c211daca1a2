/*
 * main passes the URLs through a system property, runs the one test through JUnit and turns the
 * result into the process exit code. The test opens the control service, keeps it in a static
 * field, offers it a zip as build kernel-2 and builds the Activity, whose onCreate reads that
 * field and the property. It then drives Robolectric's main looper until the update pipeline
 * reaches a stage in SETTLED or 20 s pass. Pages load in a chain: each finished page polls the
 * next URL, so the URLs load in command-line order.
 */
package example;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.melneza.webkit.InitializationResult;
import com.melneza.webkit.KernelDeliveryConfig;
import com.melneza.webkit.KernelUpdateStatus;
import com.melneza.webkit.WebView;
import com.melneza.webkit.WebViewClient;
import com.melneza.webkit.XbsConfig;
import com.melneza.webkit.XbsRuntime;
import com.melneza.webkit.internal.delivery.LoopbackControlService;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.EnumSet;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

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
 * Does an app's part, with Robolectric as the device: an Activity initializes XbsRuntime with a
 * kernel delivery config naming the control-service stand-in, builds a WebView, sets a
 * WebViewClient and loads each URL given on the command line in turn, printing the initialization
 * state, the engine info and what the WebView reports back for each URL. It prints each kernel
 * update status it observes until the pipeline settles, then the update requests the service got.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = BrowseExample.LoadingWebView.class)
public class BrowseExample {

    public static void main(String[] args) {
        // The test method takes no arguments, so the URLs travel in this property; with no
        // arguments it holds the empty string.
        System.setProperty("example.urls", String.join(" ", args));
        org.junit.runner.Result result = new JUnitCore().run(BrowseExample.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * The stages the waiting loop stops at; any other stage means the pipeline is still working.
     */
    private static final EnumSet<KernelUpdateStatus.Stage> SETTLED = EnumSet.of(KernelUpdateStatus.Stage.UP_TO_DATE,
            KernelUpdateStatus.Stage.UPDATE_READY, KernelUpdateStatus.Stage.UPDATE_FAILED);
    /**
     * Static because Robolectric builds the Activity and the Activity reaches the service only
     * through this field; set in browse before the Activity exists.
     */
    private static LoopbackControlService service;

    @Test
    public void browse() throws Exception {
        try (LoopbackControlService started = new LoopbackControlService()) {
            // Must be assigned before buildActivity, since onCreate calls service.getUrl().
            service = started;
            service.offer(smallArchive(), "kernel-2");
            Robolectric.buildActivity(BrowseActivity.class).setup();
            // Waiting ends after 20 s even if no settled stage is seen, so a stuck pipeline cannot
            // hang the run.
            long deadline = System.currentTimeMillis() + 20000;
            while (!SETTLED.contains(XbsRuntime.getKernelUpdateStatus().getStage())
                    && System.currentTimeMillis() < deadline) {
                // Runs whatever was posted to the main looper, then sleeps 20 ms so work off the
                // main thread can move on.
                ShadowLooper.idleMainLooper();
                Thread.sleep(20);
            }
            // One more idle runs anything posted after the loop's last check, before the requests
            // are printed and the service closes.
            ShadowLooper.idleMainLooper();
            System.out.println("service received update requests: " + service.getUpdateRequests());
        }
    }

    /** A zip of a few bytes, offered as the new kernel. */
    private static byte[] smallArchive() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // toByteArray is called only after this block closes the stream, which finishes the
        // archive; read earlier, the bytes would be an incomplete zip.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("kernel.bin"));
            zip.write(new byte[] {1, 2, 3, 4});
        }
        return bytes.toByteArray();
    }

    public static class BrowseActivity extends Activity {
        /**
         * Filled from the property when the Activity is constructed; with no URLs, splitting the
         * empty string on whitespace gives one empty string, which loadNext skips.
         */
        private final Deque<String> urls = new ArrayDeque<>(Arrays.asList(System.getProperty("example.urls", "").trim().split("\\s+")));

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            XbsRuntime.observeKernelUpdates(status -> System.out.println("kernel update: " + status.getStage()
                    + " revision " + status.getRevision() + (status.getError() == null ? "" : ", error "
                    + status.getError().getCode() + " at " + status.getError().getFailedStage() + ": "
                    + status.getError().getDiagnosticMessage())));
            KernelDeliveryConfig delivery = new KernelDeliveryConfig(service.getUrl(), getPackageName(), "stable");
            InitializationResult result = XbsRuntime.initialize(this,
                    XbsConfig.builder().kernelDeliveryConfig(delivery).build());
            System.out.println("state: " + XbsRuntime.getInitializationState());
            System.out.println("engine: " + result.getEngineInfo() + " (fallback reason: " + result.getFallbackReason() + ")");
            WebView webView = new WebView(this);
            setContentView(webView);
            // onPageFinished calls loadNext, so the next URL loads only after the current one
            // reports finished.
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
            // poll returns null once the deque is empty, which ends the chain; an empty string can
            // come only from an empty property.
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
            // The client's onPageStarted and onPageFinished fire before the load is recorded, so
            // loadNext runs inside this call: for URLs a then b, loadUrl(b) starts and returns
            // before super.loadUrl(a) records a.
            performSuccessfulPageLoadClientCallbacks();
            super.loadUrl(url, additionalHttpHeaders);
        }
    }
}
