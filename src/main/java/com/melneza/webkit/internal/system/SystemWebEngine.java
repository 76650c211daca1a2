/*
 * Wraps a platform android.webkit.WebView behind the library's EngineBackend interface, forwarding
 * each call to an inner view and translating platform callbacks into the library's WebViewClient
 * and WebChromeClient types, with the host WebView passed as the source. Most calls first check
 * that the engine is not destroyed. Navigation calls also refuse while this engine is a popup
 * child whose hand-off has not been released. Popup creation is a handshake: onCreateWindow
 * records a PendingPopup and hands the library client a message bound to that popup's transport;
 * sending the message later resolves the popup on the main thread, claims the child engine and
 * fills in the platform's result message. Custom views, permission requests and geolocation
 * prompts are tracked so that replacing the chrome client or destroying the engine can cancel
 * them.
 */
package com.melneza.webkit.internal.system;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;

import com.melneza.webkit.DownloadListener;
import com.melneza.webkit.WebChromeClient;
import com.melneza.webkit.WebSettings;
import com.melneza.webkit.WebView;
import com.melneza.webkit.WebViewClient;
import com.melneza.webkit.internal.BrowserControlsBackend;
import com.melneza.webkit.internal.EngineBackend;
import com.melneza.webkit.internal.GeolocationPromptDispatcher;
import com.melneza.webkit.internal.PopupWindowBridge;
import com.melneza.webkit.internal.analytics.AnalyticsStrings;
import com.melneza.webkit.internal.analytics.AnalyticsLogStrings;
import com.melneza.webkit.internal.chromium.ChromiumKeyTable;
import com.melneza.webkit.internal.BackendResolver;

import java.util.Map;

import org.tukaani.xz.XzStringsA;
import org.tukaani.xz.XzStringsB;
import org.tukaani.xz.delta.DeltaStrings;
import org.tukaani.xz.lzma.LzmaStringsB;
import org.tukaani.xz.rangecoder.RangeCoderStringsD;

final class SystemWebEngine implements EngineBackend {
	/**
	 * The library view passed to every client callback in place of the platform view.
	 */
	private final WebView hostView;
	private final InnerWebView engineView;
	private final WebSettings settings;
	/**
	 * Runs popup resolution, popup cancellation and popup release on the main looper.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final GeolocationPromptDispatcher geolocationPrompt = new GeolocationPromptDispatcher();
	private final PermissionTracker permissionTracker = new PermissionTracker();
	/**
	 * Set on a child engine by the parent popup that claimed it, and cleared by that popup's
	 * releaseFromOwner; while set, ensureNoPendingWindow rejects navigation on this engine.
	 */
	private PendingPopup pendingWindow;
	/**
	 * The parent side of the handshake, holding at most one in-flight popup; onCreateWindow
	 * refuses new windows while it is non-null.
	 */
	private PendingPopup pendingPopup;

	/**
	 * These fields are never null, because the setters substitute a default client, so the
	 * adapters call them without checks.
	 */
	private WebViewClient webViewClient = new WebViewClient();
	private WebChromeClient webChromeClient = new WebChromeClient();

	/**
	 * The callback and the client that showed the current custom view are kept together, so
	 * exitCustomView hides the view through the client that showed it even after
	 * setWebChromeClient has replaced webChromeClient.
	 */
	private android.webkit.WebChromeClient.CustomViewCallback customViewCallback;
	private WebChromeClient customViewChromeClient;

	/**
	 * A one-shot hook: notifyFirstVisual sets firstVisualDone and runs the stored callback at most
	 * once.
	 */
	private Runnable firstVisualCallback;
	private boolean firstVisualDone;

	/**
	 * Set only by PendingPopup.resolve on the claimed child; validatePopupTarget rejects an engine
	 * once it is claimed.
	 */
	private boolean claimedAsPopup;

	/**
	 * Set by destroy and never reset.
	 */
	private boolean destroyed;


	/**
	 * On API 26 and above the client also forwards onRenderProcessGone; older levels get the plain
	 * adapter.
	 */
	SystemWebEngine(WebView hostView) {
		this.hostView = hostView;
		InnerWebView view = new InnerWebView(hostView.getContext());
		this.engineView = view;
		this.settings = new SettingsWrapper(view.getSettings());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			view.setWebViewClient(new RenderAwareClient());
		} else {
			view.setWebViewClient(new WebViewClientAdapter());
		}
		view.setWebChromeClient(new ChromeClientAdapter());
	}


	/**
	 * resolve(false) never claims a child, so an accepted popup is answered with a null web view,
	 * or not answered at all if the engine is destroyed.
	 */
	private static void cancelPopup(PendingPopup popup) {
		popup.resolve(false);
	}

	android.webkit.WebView getPlatformWebView() {
		return engineView;
	}

	@Override
	public void setWebViewClient(WebViewClient client) {
		ensureAlive();
		// A null client is replaced by a fresh default client.
		this.webViewClient = client != null ? client : new WebViewClient();
	}

	@Override
	public void setWebChromeClient(WebChromeClient client) {
		ensureAlive();
		this.webChromeClient = client != null ? client : new WebChromeClient();

		// Replacing the client cancels everything the old client was handling: the geolocation
		// prompt, permission requests, any in-flight popup and the custom view (which is hidden
		// through the old client).
		this.geolocationPrompt.cancel();
		this.permissionTracker.cancelAll();
		closePendingPopup();
		exitCustomView();
	}

	@Override
	public void setDownloadListener(DownloadListener listener) {
		ensureAlive();
		// Adapts the library listener to the platform interface; passing null clears the platform
		// listener.
		engineView.setDownloadListener(listener == null ? null : (url, userAgent, contentDisposition, mimetype, contentLength) -> listener.onDownloadStart(url, userAgent, contentDisposition, mimetype, contentLength));
	}

	@Override
	public void addJavascriptInterface(Object object, String name) {
		ensureAlive();

		engineView.addJavascriptInterface(object, name);
	}

	@Override
	public void removeJavascriptInterface(String name) {
		ensureAlive();
		engineView.removeJavascriptInterface(name);
	}

	@Override
	public void loadUrl(String url) {
		// Throws IllegalStateException after destroy, or while this engine is a claimed popup
		// child that has not yet been released; the other navigation and load methods below use
		// the same guard.
		ensureNoPendingWindow();
		engineView.loadUrl(url);
	}

	@Override
	public void loadUrl(String url, Map<String, String> headers) {
		ensureNoPendingWindow();
		engineView.loadUrl(url, headers);
	}

	@Override
	public void loadData(String data, String mimeType, String encoding) {
		ensureNoPendingWindow();
		engineView.loadData(data, mimeType, encoding);
	}

	@Override
	public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
		ensureNoPendingWindow();
		engineView.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
	}

	@Override
	public void evaluateJavascript(String script, ValueCallback<String> callback) {
		ensureNoPendingWindow();
		engineView.evaluateJavascript(script, callback);
	}

	@Override
	public void goBack() {
		ensureNoPendingWindow();
		engineView.goBack();
	}

	@Override
	public void goForward() {
		ensureNoPendingWindow();
		engineView.goForward();
	}

	@Override
	public void goBackOrForward(int steps) {
		ensureNoPendingWindow();
		engineView.goBackOrForward(steps);
	}

	@Override
	public void reload() {
		ensureNoPendingWindow();
		engineView.reload();
	}

	@Override
	public boolean canGoBack() {
		// Read-only queries check only liveness, so they still work while a popup hand-off is
		// pending.
		ensureAlive();
		return engineView.canGoBack();
	}

	@Override
	public boolean canGoForward() {
		ensureAlive();
		return engineView.canGoForward();
	}

	@Override
	public boolean canGoBackOrForward(int steps) {
		ensureAlive();
		return engineView.canGoBackOrForward(steps);
	}

	@Override
	public void stopLoading() {
		ensureAlive();
		engineView.stopLoading();
	}

	@Override
	public String getUrl() {
		ensureAlive();
		return engineView.getUrl();
	}

	@Override
	public String getOriginalUrl() {
		ensureAlive();
		return engineView.getOriginalUrl();
	}

	@Override
	public String getTitle() {
		ensureAlive();
		return engineView.getTitle();
	}

	@Override
	public int getProgress() {
		ensureAlive();
		return engineView.getProgress();
	}

	@Override
	public int getContentHeight() {
		ensureAlive();
		return engineView.getContentHeight();
	}

	@Override
	public void zoomBy(float factor) {
		ensureAlive();
		// After validation, a factor of 0.01 is nudged one float step upward before it reaches the
		// platform.
		BackendResolver.validateZoom(factor);
		// Move a factor of exactly 0.01 just above that bound
		if (factor == 0.01F) {
			factor = Math.nextUp(0.01F);
		}
		engineView.zoomBy(factor);
	}

	@Override
	public void setInitialScale(int scale) {
		ensureAlive();
		engineView.setInitialScale(scale);
	}

	@Override
	public boolean zoomIn() {
		ensureAlive();
		return engineView.zoomIn();
	}

	@Override
	public boolean zoomOut() {
		ensureAlive();
		return engineView.zoomOut();
	}

	@Override
	public boolean canZoomIn() {
		ensureAlive();
		return engineView.canZoomIn();
	}

	@Override
	public boolean canZoomOut() {
		ensureAlive();
		return engineView.canZoomOut();
	}

	@Override
	public float getScale() {
		ensureAlive();
		return engineView.getScale();
	}

	@Override
	public void setFirstVisualCallback(Runnable callback) {
		// If the first commit has already happened, the callback runs at once on the caller's
		// thread; otherwise it is stored, replacing any earlier callback that has not run.
		if (firstVisualDone) {
			callback.run();
		} else {
			firstVisualCallback = callback;
		}
	}

	@Override
	public void onPause() {
		ensureAlive();
		engineView.onPause();
	}

	@Override
	public void onResume() {
		ensureAlive();
		engineView.onResume();
	}

	@Override
	public void pauseTimers() {
		ensureAlive();
		engineView.pauseTimers();
	}

	@Override
	public void resumeTimers() {
		ensureAlive();
		engineView.resumeTimers();
	}

	@Override
	public void clearHistory() {
		ensureAlive();
		engineView.clearHistory();
	}

	@Override
	public void clearCache(boolean includeDiskFiles) {
		ensureAlive();
		engineView.clearCache(includeDiskFiles);
	}

	@Override
	public View getView() {
		// This method has no liveness check, so it returns the view even after destroy.
		return engineView;
	}

	@Override
	public WebSettings getSettings() {
		ensureAlive();
		return settings;
	}

	@Override
	public BrowserControlsBackend getBrowserControlsBackend() {
		return null;
	}

	@Override
	public void setRendererPriorityPolicy(int priority, boolean waivedWhenNotVisible) {
		// Throws UnsupportedOperationException below API 26, matching
		// getRendererPriorityPolicyContractVersion, which reports 0 there and 1 otherwise.
		ensureSupportedApi();
		RendererPriorityUtil.applyPolicy(engineView, priority, waivedWhenNotVisible);
	}

	@Override
	public int getRendererRequestedPriority() {
		ensureSupportedApi();
		return RendererPriorityUtil.requestedPriority(engineView);
	}

	@Override
	public boolean getRendererPriorityWaivedWhenNotVisible() {
		ensureSupportedApi();
		return RendererPriorityUtil.isWaivedWhenNotVisible(engineView);
	}

	@Override
	public int getViewDelegateContractVersion() {
		return 1;
	}

	@Override
	public int getViewScrollMetric(int metric) {
		// Metric codes 0 to 5 are mapped in InnerWebView.computeScrollMetric; any other code
		// throws.
		return engineView.computeScrollMetric(metric);
	}

	@Override
	public int getPageZoomContractVersion() {
		return 1;
	}

	@Override
	public int getRendererPriorityPolicyContractVersion() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? 1 : 0;
	}

	private View.OnTouchListener touchListener;

	@Override
	public void setViewTouchEventHandler(View.OnTouchListener listener) {
		// InnerWebView.onTouchEvent consults this listener; null restores default touch handling.
		this.touchListener = listener;
	}

	@Override
	public boolean onViewTouchEvent(MotionEvent event) {
		// Goes straight to the platform's default handling without the listener, so a listener can
		// delegate here without recursing.
		return engineView.superOnTouchEvent(event);
	}

	@Override
	public void validatePopupTarget(EngineBackend target) {
		ensureAlive();
		// Targets from any other backend type are rejected with IllegalArgumentException.
		if (!(target instanceof SystemWebEngine)) {
			throw new IllegalArgumentException(LzmaStringsB.decode(stringTable, 155, 17, 993));
		}
		SystemWebEngine system = (SystemWebEngine) target;
		// A destroyed target fails with IllegalStateException before the other checks run.
		system.ensureAlive();
		// A popup target must be another, unclaimed engine that has loaded nothing yet
		if (system.claimedAsPopup || system == this || system.engineView.getUrl() != null || system.engineView.copyBackForwardList().getSize() != 0) {
			throw new IllegalArgumentException(RangeCoderStringsD.decode(stringTable, 119, 36, 672));
		}
	}

	@Override
	public void destroy() {
		// Calling destroy twice does nothing the second time.
		if (destroyed) {
			return;
		}

		// If this engine is a popup child awaiting release, its view is removed from the parent's
		// platform transport before teardown.
		PendingPopup window = pendingWindow;
		if (window != null) {
			((android.webkit.WebView.WebViewTransport) window.resultMessage.obj).setWebView(null);
			pendingWindow = null;
		}
		// The flag is set before cleanup, so callbacks arriving during cleanup see a dead engine.
		// For example, the cancel posted by closePendingPopup reaches resolve, which clears
		// pendingPopup and returns without sending the result message.
		destroyed = true;
		geolocationPrompt.close();
		permissionTracker.close();
		closePendingPopup();
		exitCustomView();
		engineView.stopLoading();
		// Clients are detached before the platform destroy so the view no longer calls into the
		// adapters.
		engineView.setWebChromeClient(null);
		engineView.setWebViewClient(null);
		engineView.destroy();
	}

	@Override
	public boolean isDestroyed() {
		return destroyed;
	}

	private final class RenderAwareClient extends WebViewClientAdapter {
		@Override
		public boolean onRenderProcessGone(android.webkit.WebView view, android.webkit.RenderProcessGoneDetail detail) {
			// Converts the platform detail into the library type, carrying over the crash flag and
			// the renderer priority at exit.
			return webViewClient.onRenderProcessGone(hostView, new com.melneza.webkit.RenderProcessGoneDetail(detail.didCrash(), detail.rendererPriorityAtExit()));
		}
	}

	private class WebViewClientAdapter extends android.webkit.WebViewClient {
		@Override
		public void onPageCommitVisible(android.webkit.WebView view, String url) {
			// The first-visual hook runs before the client's own onPageCommitVisible.
			notifyFirstVisual();
			webViewClient.onPageCommitVisible(hostView, url);
		}

		@Override
		public void onLoadResource(android.webkit.WebView view, String url) {
			webViewClient.onLoadResource(hostView, url);
		}

		@Override
		public void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon) {
			// A new page start cancels every outstanding permission request from the previous
			// page.
			permissionTracker.cancelAll();
			webViewClient.onPageStarted(hostView, url, favicon);
		}

		@Override
		public void onPageFinished(android.webkit.WebView view, String url) {
			webViewClient.onPageFinished(hostView, url);
		}

		@Override
		public void onReceivedError(android.webkit.WebView view, int errorCode, String description, String failingUrl) {
			webViewClient.onReceivedError(hostView, errorCode, description, failingUrl);
		}

		@Override
		public void onReceivedError(android.webkit.WebView view, android.webkit.WebResourceRequest request, android.webkit.WebResourceError error) {
			webViewClient.onReceivedError(hostView, WebViewAdapters.toLibraryWebResourceRequest(request), WebViewAdapters.toLibraryWebResourceError(error));
		}

		@Override
		public void onReceivedHttpError(android.webkit.WebView view, android.webkit.WebResourceRequest request, android.webkit.WebResourceResponse errorResponse) {
			webViewClient.onReceivedHttpError(hostView, WebViewAdapters.toLibraryWebResourceRequest(request), WebViewAdapters.toLibraryResponse(errorResponse));
		}

		@Override
		public void onReceivedSslError(android.webkit.WebView view, android.webkit.SslErrorHandler handler, android.net.http.SslError error) {
			webViewClient.onReceivedSslError(hostView, WebViewAdapters.toLibrarySslErrorHandler(handler), error);
		}

		@Override
		public void onScaleChanged(android.webkit.WebView view, float oldScale, float newScale) {
			// Scale changes are dropped once either this engine or the host view is destroyed.
			if (destroyed || hostView.isDestroyed()) {
				return;
			}
			webViewClient.onScaleChanged(hostView, oldScale, newScale);
		}

		@Override
		public android.webkit.WebResourceResponse shouldInterceptRequest(android.webkit.WebView view, android.webkit.WebResourceRequest request) {
			// The library's response is converted back to the platform type for the platform view.
			return WebViewAdapters.toPlatformResponse(webViewClient.shouldInterceptRequest(hostView, WebViewAdapters.toLibraryWebResourceRequest(request)));
		}

		@Override
		public android.webkit.WebResourceResponse shouldInterceptRequest(android.webkit.WebView view, String url) {
			return WebViewAdapters.toPlatformResponse(webViewClient.shouldInterceptRequest(hostView, url));
		}

		@Override
		public boolean shouldOverrideUrlLoading(android.webkit.WebView view, android.webkit.WebResourceRequest request) {
			return webViewClient.shouldOverrideUrlLoading(hostView, WebViewAdapters.toLibraryWebResourceRequest(request));
		}

		@Override
		public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
			return webViewClient.shouldOverrideUrlLoading(hostView, url);
		}
	}

	final class ChromeClientAdapter extends android.webkit.WebChromeClient {
		private static final short[] chromeStringTable = {1590, 1541, 1564, 1564, 1539, 1555, 1538, 1557, 1557, 1566, 1616, 1555, 1567, 1565, 1536, 1564, 1557, 1540, 1561, 1567, 1566, 1616, 1538, 1557, 1537, 1541, 1561, 1538, 1557, 1539, 1616, 1540, 1560, 1557, 1616, 1573, 1593, 1616, 1540, 1560, 1538, 1557, 1553, 1556, 3111, 3133, 3116, 3185, 3084, 3110, 3116, 3115, 3130, 3122, 3087, 3120, 3119, 3114, 3119, 3298, 3292, 3291, 3281, 3290, 3266, 3221, 3286, 3271, 3280, 3284, 3265, 3292, 3290, 3291, 3221, 3286, 3284, 3289, 3289, 3287, 3284, 3286, 3294, 3221, 3283, 3284, 3292, 3289, 3280, 3281};

		@Override
		public void onProgressChanged(android.webkit.WebView view, int newProgress) {
			webChromeClient.onProgressChanged(hostView, newProgress);
		}

		@Override
		public boolean onJsAlert(android.webkit.WebView view, String url, String message, android.webkit.JsResult result) {
			return webChromeClient.onJsAlert(hostView, url, message, WebViewAdapters.toLibraryJsResult(result));
		}

		@Override
		public boolean onJsConfirm(android.webkit.WebView view, String url, String message, android.webkit.JsResult result) {
			return webChromeClient.onJsConfirm(hostView, url, message, WebViewAdapters.toLibraryJsResult(result));
		}

		@Override
		public boolean onJsPrompt(android.webkit.WebView view, String url, String message, String defaultValue, android.webkit.JsPromptResult result) {
			return webChromeClient.onJsPrompt(hostView, url, message, defaultValue, WebViewAdapters.toLibraryJsPromptResult(result));
		}

		@Override
		public void onReceivedTitle(android.webkit.WebView view, String title) {
			webChromeClient.onReceivedTitle(hostView, title);
		}

		@Override
		public void onReceivedIcon(android.webkit.WebView view, Bitmap icon) {
			webChromeClient.onReceivedIcon(hostView, icon);
		}

		@Override
		public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
			return webChromeClient.onConsoleMessage(WebViewAdapters.toLibraryConsoleMessage(consoleMessage));
		}

		@Override
		public boolean onCreateWindow(android.webkit.WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
			// A second window request while one is in flight, or any request after destroy, is
			// refused by returning false.
			if (destroyed || pendingPopup != null) {
				return false;
			}

			PendingPopup popup = new PendingPopup(resultMsg);
			pendingPopup = popup;
			// The delegate message's object is this popup's library transport, and its handler
			// callback is postPopupTransport, so the library client triggers resolution by filling
			// in the transport and sending the message.
			Message delegateMessage = new Handler(Looper.getMainLooper(), msg -> postPopupTransport(popup, msg))
					.obtainMessage(0, popup.transport);

			try {
				boolean created = webChromeClient.onCreateWindow(hostView, dialog, userGesture, delegateMessage);
				// Clearing pending is what lets resolve act. If closePendingPopup ran during the
				// client call, it only set cancelled, and that flag is read on the next line.
				popup.pending = false;
				// For example, if the client returns true but calls setWebChromeClient inside
				// onCreateWindow, cancelled is true, the platform is told no window was created,
				// and the slot is freed.
				boolean accepted = created && !popup.cancelled && !destroyed;
				popup.accepted = accepted;
				// The slot is cleared only if it still holds this popup.
				if (!accepted && pendingPopup == popup) {
					pendingPopup = null;
				}
				return accepted;
			} catch (RuntimeException ex) {
				// If the client throws, the popup is discarded, a warning is logged and the
				// platform is told no window was created.
				popup.pending = false;
				if (pendingPopup == popup) {
					pendingPopup = null;
				}
				Log.w(XzStringsA.decode(chromeStringTable, 44, 15, 3167), XzStringsB.decode(chromeStringTable, 59, 31, 3253), ex);
				return false;
			}
		}

		private static void completePopup(PendingPopup popup, boolean notifyTransport) {
			popup.resolve(notifyTransport);
		}

		// Completes the popup on the main thread; only the message carrying this popup's transport fills it in
		private boolean postPopupTransport(PendingPopup popup, Message delegateMessage) {
			// If the sent message does not carry this popup's transport, resolve gets false and
			// the platform receives a null web view.
			boolean matches = delegateMessage.obj == popup.transport;
			mainHandler.post(() -> completePopup(popup, matches));
			// Returning true marks the delegate message as handled by this callback.
			return true;
		}

		@Override
		public void onRequestFocus(android.webkit.WebView view) {
			if (destroyed) {
				return;
			}
			webChromeClient.onRequestFocus(hostView);
		}

		@Override
		public void onCloseWindow(android.webkit.WebView view) {
			if (destroyed) {
				return;
			}
			webChromeClient.onCloseWindow(hostView);
		}

		@Override
		public void onPermissionRequest(final android.webkit.PermissionRequest request) {
			// The tracker keeps each request so that page starts, client changes and destroy can
			// cancel it.
			permissionTracker.request(request, webChromeClient);
		}

		@Override
		public void onPermissionRequestCanceled(final android.webkit.PermissionRequest request) {
			permissionTracker.cancel(request);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, final android.webkit.GeolocationPermissions.Callback callback) {
			if (destroyed) {
				// After destroy, geolocation is denied without retaining the decision.
				callback.invoke(origin, false, false);
				return;
			}

			geolocationPrompt.show(webChromeClient, origin, callback::invoke);
		}

		@Override
		public void onGeolocationPermissionsHidePrompt() {
			geolocationPrompt.hide();
		}

		@Override
		public boolean onShowFileChooser(android.webkit.WebView view, android.webkit.ValueCallback<Uri[]> filePathCallback, android.webkit.WebChromeClient.FileChooserParams fileChooserParams) {
			return webChromeClient.onShowFileChooser(hostView, filePathCallback, WebViewAdapters.toLibraryFileChooserParams(fileChooserParams));
		}

		@Override
		public void onShowCustomView(android.view.View view, android.webkit.WebChromeClient.CustomViewCallback callback) {
			// A request is refused by hiding the new view at once if the engine is destroyed or
			// another custom view is already showing.
			if (destroyed) {
				callback.onCustomViewHidden();
				return;
			}
			if (customViewCallback != null) {
				callback.onCustomViewHidden();
				return;
			}

			customViewCallback = callback;
			WebChromeClient client = customViewChromeClient = webChromeClient;
			try {
				// The library gets a callback that hides the view only while this platform
				// callback is still current, so a stale callback from an earlier view does
				// nothing.
				client.onShowCustomView(view, () -> clearCustomView(callback));
			} catch (RuntimeException ex) {
				// On a client exception the view state is reset and hidden, then the exception is
				// rethrown.
				exitCustomView();
				throw ex;
			}
		}

		@Override
		public void onHideCustomView() {
			exitCustomView();
		}

		private void clearCustomView(android.webkit.WebChromeClient.CustomViewCallback callback) {
			// The hide callback handed to the library must be invoked on the main thread;
			// otherwise it throws IllegalStateException.
			if (Looper.myLooper() != Looper.getMainLooper()) {
				throw new IllegalStateException(DeltaStrings.decode(chromeStringTable, 0, 44, 1648));
			}

			if (customViewCallback == callback) {
				exitCustomView();
			}
		}
	}

	/**
	 * Tracks one window request. pending is true while onCreateWindow is running, accepted records
	 * that call's outcome, completed makes resolve run at most once, and cancelled is set by
	 * closePendingPopup.
	 */
	final class PendingPopup {
		private static final short[] popupStringTable = {2527, 2501, 2516, 2441, 2548, 2526, 2516, 2515, 2498, 2506, 2551, 2504, 2519, 2514, 2519, 716, 763, 756, 763, 765, 746, 763, 762, 702, 759, 752, 744, 767, 754, 759, 762, 702, 750, 753, 750, 747, 750, 702, 746, 767, 748, 761, 763, 746};
		final WebView.WebViewTransport transport;
		final Message resultMessage;
		boolean pending;
		boolean accepted;
		boolean completed;
		boolean cancelled;
		SystemWebEngine claimedChild;

		PendingPopup(Message resultMessage) {
			// The transport belongs to the library host view, and the library client fills it with
			// the child WebView.
			this.transport = hostView.new WebViewTransport();
			this.resultMessage = resultMessage;
			this.pending = true;
		}

		void resolve(boolean notifyTransport) {
			// Only an accepted popup that is no longer pending, not yet completed and still in the
			// owner's slot proceeds; every other call returns at once.
			if (pending || completed || !accepted || pendingPopup != this) {
				return;
			}
			completed = true;

			android.webkit.WebView popupWebView = null;
			// A child is claimed only when the matching transport was sent, the popup was not
			// cancelled and the engine is alive.
			if (notifyTransport && !cancelled && !destroyed) {
				try {
					WebView childWebView = transport.getWebView();
					if (childWebView != null) {
						// The claimed child is marked so it cannot be claimed again, and it is
						// locked against navigation until releaseFromOwner runs.
						SystemWebEngine child = (SystemWebEngine) PopupWindowBridge.claimTarget(hostView, SystemWebEngine.this, childWebView);
						child.claimedAsPopup = true;
						child.pendingWindow = this;
						claimedChild = child;
						popupWebView = child.engineView;
					}
				} catch (RuntimeException ex) {
					// A claim failure is only logged, so popupWebView stays null and the platform
					// receives no window.
					Log.w(XzStringsA.decode(popupStringTable, 0, 15, 2471), AnalyticsLogStrings.decode(popupStringTable, 15, 29, 670), ex);
				}
			}

			// Once the engine is destroyed, the platform's result message is never sent.
			if (destroyed) {
				pendingPopup = null;
				return;
			}

			((android.webkit.WebView.WebViewTransport) resultMessage.obj).setWebView(popupWebView);
			resultMessage.sendToTarget();

			// The release runs on a later main-thread turn, after the result message has been
			// sent.
			mainHandler.post(this::releaseFromOwner);
		}

		private void releaseFromOwner() {
			SystemWebEngine child = claimedChild;
			// Each field is cleared only if it still points at this popup. Clearing the owner's
			// slot lets onCreateWindow accept a new window.
			if (child != null && child.pendingWindow == this) {
				child.pendingWindow = null;
			}
			if (pendingPopup == this) {
				pendingPopup = null;
			}
		}
	}

	private void notifyFirstVisual() {
		if (firstVisualDone) {
			return;
		}
		firstVisualDone = true;
		// The stored callback is cleared before it runs, and firstVisualDone is already true, so a
		// reentrant call cannot run it twice.
		Runnable callback = firstVisualCallback;
		firstVisualCallback = null;
		if (callback != null) callback.run();
	}

	private void ensureNoPendingWindow() {
		ensureAlive();
		if (pendingWindow != null) {
			throw new IllegalStateException(XzStringsB.decode(stringTable, 26, 46, 1516));
		}
	}

	private void ensureAlive() {
		if (destroyed) {
			throw new IllegalStateException(ChromiumKeyTable.decode(stringTable, 0, 26, 803));
		}
	}

	private void ensureSupportedApi() {
		ensureAlive();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			throw new UnsupportedOperationException(SystemStrings.decode(stringTable, 72, 47, 366));
		}
	}

	private void exitCustomView() {
		// The fields are cleared before any callback runs, so reentrant calls find no custom view
		// and return. The finally block ensures the platform callback still fires if the client's
		// onHideCustomView throws.
		android.webkit.WebChromeClient.CustomViewCallback callback = customViewCallback;
		WebChromeClient client = customViewChromeClient;
		customViewCallback = null;
		customViewChromeClient = null;
		if (callback == null) {
			return;
		}
		try {
			client.onHideCustomView();
		} finally {
			callback.onCustomViewHidden();
		}
	}

	// Marks the pending popup as cancelled and fails it once onCreateWindow has returned
	private void closePendingPopup() {
		PendingPopup popup = pendingPopup;
		if (popup != null) {
			popup.cancelled = true;
			// While onCreateWindow is still running, nothing is posted; the cancelled flag alone
			// makes that call reject the popup.
			if (!popup.pending) {
				mainHandler.post(() -> cancelPopup(popup));
			}
		}
	}

	private final class InnerWebView extends android.webkit.WebView {
		private static final short[] viewStringTable = {1459, 1416, 1421, 1416, 1417, 1425, 1416, 1478, 1429, 1413, 1428, 1417, 1418, 1418, 1478, 1419, 1411, 1426, 1428, 1423, 1413, 1500, 1478};
		final SystemWebEngine owner = SystemWebEngine.this;

		InnerWebView(Context context) {
			super(context);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// A set listener replaces default touch handling entirely; it can reach the default
			// through onViewTouchEvent.
			View.OnTouchListener listener = owner.touchListener;
			if (listener == null) {
				return super.onTouchEvent(event);
			}
			return listener.onTouch(this, event);
		}

		boolean superOnTouchEvent(MotionEvent event) {
			return super.onTouchEvent(event);
		}

		@Override
		public void setOverScrollMode(int overScrollMode) {
			super.setOverScrollMode(overScrollMode);
		}

		/**
		 * Exposes the view's protected scroll computations by code: 0 to 2 give horizontal range,
		 * offset and extent, and 3 to 5 give the vertical ones. For example, 4 returns the
		 * vertical offset, and any other code throws IllegalArgumentException with the code
		 * appended.
		 */
		int computeScrollMetric(int metric) {
			return switch (metric) {
				case 0 -> super.computeHorizontalScrollRange();
				case 1 -> super.computeHorizontalScrollOffset();
				case 2 -> super.computeHorizontalScrollExtent();
				case 3 -> super.computeVerticalScrollRange();
				case 4 -> super.computeVerticalScrollOffset();
				case 5 -> super.computeVerticalScrollExtent();
				default -> throw new IllegalArgumentException(new StringBuilder(AnalyticsStrings.decode(viewStringTable, 0, 23, 1510)).append(metric).toString());
			};
		}

	}

	private static final short[] stringTable = {884, 838, 833, 885, 842, 838, 852, 771, 843, 834, 848, 771, 833, 838, 838, 845, 771, 839, 838, 848, 855, 849, 844, 858, 838, 839, 1468, 1411, 1436, 1433, 1436, 1484, 1412, 1421, 1410, 1416, 1411, 1418, 1418, 1484, 1412, 1421, 1439, 1484, 1410, 1411, 1432, 1484, 1438, 1417, 1421, 1423, 1412, 1417, 1416, 1484, 1432, 1412, 1417, 1484, 1436, 1408, 1421, 1432, 1418, 1411, 1438, 1409, 1484, 1429, 1417, 1432, 317, 279, 285, 282, 267, 259, 334, 284, 267, 256, 266, 267, 284, 267, 284, 334, 286, 284, 263, 257, 284, 263, 282, 279, 334, 286, 257, 258, 263, 269, 279, 334, 284, 267, 287, 283, 263, 284, 267, 285, 334, 303, 318, 295, 348, 344, 325, 752, 719, 720, 725, 720, 640, 724, 705, 722, 711, 709, 724, 640, 717, 725, 723, 724, 640, 706, 709, 640, 705, 640, 710, 722, 709, 723, 712, 640, 759, 709, 706, 758, 713, 709, 727, 933, 904, 903, 903, 900, 915, 900, 911, 917, 961, 899, 896, 898, 906, 900, 911, 901};
}
