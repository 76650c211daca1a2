/*
 * Hosts a replaceable engine backend inside a FrameLayout and exposes a WebView-like API on top of
 * it. Most public calls run checkThread and then forward to the backend held at that moment.
 * View-level overrides go to the ViewDelegate's view once the delegate exists, and to the frame
 * before that. Clients, the download listener, initial scale, renderer policy and JavaScript
 * interfaces are kept in fields, so replaceBackendContents can reapply them when setProfile or
 * switchProfile swaps in a backend for another profile. A swap first prepares the new backend next
 * to the old one and only then releases the old one, and a failure in each of the two phases is
 * cleaned up differently. destroy marks the binding destroyed and releases the delegate, the
 * scroll mirror, the popup registration and the backend.
 */
package com.melneza.webkit;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;
import com.melneza.webkit.internal.BackendHolder;
import com.melneza.webkit.internal.BackendResolver;
import com.melneza.webkit.internal.BrowserControlsBackend;
import com.melneza.webkit.internal.DelegateView;
import com.melneza.webkit.internal.EngineBackend;
import com.melneza.webkit.internal.EngineRouter;
import com.melneza.webkit.internal.OverScrollHelper;
import com.melneza.webkit.internal.PopupWindowBridge;
import com.melneza.webkit.internal.SettingsCopier;
import com.melneza.webkit.internal.UrlNormalizer;
import com.melneza.webkit.internal.ViewBinding;
import com.melneza.webkit.internal.ViewDelegate;
import com.melneza.webkit.internal.ViewOffsetHelper;
import com.melneza.webkit.internal.analytics.AnalyticsLogStrings;
import com.melneza.webkit.internal.delivery.DeliveryTextTable;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import kotlin.KotlinStrings;
import org.tukaani.xz.check.CheckStringsA;
import org.tukaani.xz.check.CheckStringsB;
import org.tukaani.xz.common.CommonStringsA;
import org.tukaani.xz.common.CommonStringsB;
import org.tukaani.xz.common.CommonStringsC;
import org.tukaani.xz.delta.DeltaStrings;
import org.tukaani.xz.lz.LzStringsB;
import org.tukaani.xz.rangecoder.RangeCoderStringsC;
import org.tukaani.xz.rangecoder.RangeCoderStringsD;
import org.tukaani.xz.simple.SimpleStringsB;

/**
 * WebKit facade: a FrameLayout that hosts the engine backend's view.
 *
 * Exposes a public API close to Android WebView while keeping the browser
 * engine replaceable behind an internal engine abstraction.
 *
 * Most view calls go to the ViewDelegate's view when a delegate is set, and to the FrameLayout
 * itself when the field is null. Each override reads viewDelegate once at entry and then
 * branches on that value.
 */
public class WebView extends FrameLayout {

    /**
     * Values meant for the priority argument of setRendererPriorityPolicy; that method stores and
     * forwards priority without checking it against these constants.
     */
    public static final int RENDERER_PRIORITY_WAIVED = 0;
    public static final int RENDERER_PRIORITY_BOUND = 1;
    public static final int RENDERER_PRIORITY_IMPORTANT = 2;

    /**
     * Router taken from the first binding handle and kept for the life of the view.
     * replaceBackendContents creates every replacement backend from it, and createPopup hands it
     * to popups so they share it.
     */
    private final EngineRouter session;
    /**
     * The engine currently shown. Most methods read this field at call time, so a reference
     * captured earlier can go stale across a profile swap. It is null while the FrameLayout
     * constructor runs, because fields are assigned only after super returns, which is why
     * scrollMetric and setOverScrollMode test it.
     */
    private EngineBackend backend;
    /**
     * Changed only in replaceBackendContents, after the new backend passed its preparation phase,
     * so a replacement that fails early leaves the previous id in place.
     */
    private String profileId;
    /**
     * Null while the FrameLayout constructor runs; the view overrides test it so that setters and
     * queries called during that phase take the framework path instead of reaching a delegate that
     * does not yet exist.
     */
    private ViewDelegate viewDelegate;
    /**
     * Mirrors the engine view's scroll offset into the frame through commitBackendScroll; it is
     * reattached to each new engine view after a swap and detached in destroy.
     */
    private ViewOffsetHelper scrollMirror;
    /**
     * Lifecycle state consulted before work is forwarded: readiness, destruction, suspension,
     * input suppression and switch progress are all read from it, and popupAccess and the delegate
     * callbacks check it too.
     */
    private final ViewBinding binding;
    /**
     * Registered with PopupWindowBridge at the end of the constructor and unregistered in destroy;
     * both of its methods run checkThread before doing anything.
     */
    private final PopupWindowBridge.Access popupAccess;
    /**
     * Records each added interface by name so setProfile can re-add them to a replacement backend.
     * LinkedHashMap keeps first-insertion order, and putting an existing name replaces the object
     * without moving it, so adding a, b and then a again re-adds in the order a, b.
     */
    private final Map<String, Object> javascriptInterfaces = new LinkedHashMap<>();
    /**
     * Built once around backendSettings, which reads the backend field whenever it is invoked, and
     * binding::requireLive, so the object handed out by getSettings is not rebuilt when the
     * backend changes.
     */
    private final WebSettings settings;

    /**
     * True only while replaceBackend runs; touch and key dispatch return false, onTouchEvent
     * refuses events and the delegate callbacks report acceptsCallbacks false during that window.
     */
    private boolean replacingBackend;
    /**
     * The last values given to setRendererPriorityPolicy. replaceBackendContents reapplies them to
     * each new backend, and a null priority means the policy was never set, so nothing is applied.
     */
    private boolean rendererPriorityWaivedWhenNotVisible;
    private Integer rendererRequestedPriority;
    /**
     * Set while syncFacadeFocusFlags copies the delegate view's flags into the frame. The focus
     * setters check it, so any call that reaches them during the copy goes to the framework
     * instead of back to the delegate, which would start another copy.
     */
    private boolean synchronizingViewFlags;
    /**
     * True only inside onDrawForeground; both scrollbar-enabled queries return false while it is
     * set.
     */
    private boolean drawingFacadeDecorations;
    /**
     * True while a dispatchTouchEvent call is on the stack. onTouchEvent reads it to refuse events
     * that arrive during dispatch, unless the delegate allows re-entry.
     */
    private boolean dispatchingTouch;
    /**
     * Null until setInitialScale is called; once set, replaceBackendContents passes it to each new
     * backend through BackendResolver.
     */
    private Integer initialScaleInPercent;
    /**
     * The client, chrome client and download listener last set through this view;
     * replaceBackendContents hands all three to each new backend, null values included.
     */
    private WebViewClient webViewClient;
    private WebChromeClient chromeClient;
    private DownloadListener downloadListener;
    /**
     * At most one layout holds the browser controls: claimBrowserControls refuses a second owner
     * and releaseBrowserControls clears only the matching one. The owner is told before and after
     * backend swaps and when the view is destroyed.
     */
    private BrowserControlsLayout browserControlsOwner;

    public WebView(Context context) {
        this(context, null);
    }

    public WebView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WebView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public WebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // Every public constructor ends here with a profile id read from encodedStrings and
        // private_ false, so createBinding receives true as its third argument.
        this(context, attrs, defStyleAttr, defStyleRes, KotlinStrings.decode(encodedStrings, 0, 7, 2518), false);
    }

    /**
     * Reached from create with private_ true and no popup router, which gives a new router and
     * false as createBinding's third argument.
     */
    private WebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes, String profileId, boolean private_) {
        this(context, attrs, defStyleAttr, defStyleRes, profileId, private_, null);
    }

    /**
     * super runs first. The binding, the backend and the delegate are then built in dependency
     * order: the delegate's callbacks read binding, backend and scrollMirror, and
     * applyInitialViewAttributes needs the delegate. A failure inside the try block destroys the
     * new backend and rethrows the original error.
     */
    private WebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes, String profileId, boolean private_, EngineRouter popupSession) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // Its methods read the backend field when called, so the popup bridge sees the current
        // backend after a swap, not the first one.
        this.popupAccess = new PopupWindowBridge.Access() {
            @Override
            public EngineBackend backend() {
                checkThread();
                return backend;
            }

            @Override
            public void claim() {
                checkThread();
                // The claim is begun and finished back to back, on the main thread and only on a
                // usable binding.
                binding.beginClaim();
                binding.finishClaim();
            }
        };
        XbsRuntime.assertMainThread();
        binding = new ViewBinding(private_);
        // A popup reuses the parent's router and passes false. A standalone view gets a new router
        // and passes true unless it was built as private.
        EngineRouter.EngineHandle handle = popupSession != null
            ? XbsRuntime.createBinding(popupSession, this, profileId, false)
            : XbsRuntime.createBinding(this, profileId, !private_);
        this.session = handle.router;
        this.backend = handle.backend;
        this.profileId = profileId;
        // The commit hook is commitBackendScroll, which calls super.scrollTo; going through this
        // class's scrollTo would forward the position back to the delegate view instead of moving
        // the frame.
        this.scrollMirror = new ViewOffsetHelper(this::commitBackendScroll);
        this.viewDelegate = new ViewDelegate(this, new ViewDelegate.Callbacks() {
            @Override
            public boolean acceptsCallbacks() {
                // Delegate callbacks are honoured only while the binding is active and no backend
                // swap is running.
                return binding.isActive() && !replacingBackend;
            }

            @Override
            public boolean touchEvent(MotionEvent event) {
                // Reads the backend field on each event, so touches always reach whichever engine
                // is current.
                return backend.onViewTouchEvent(event);
            }

            @Override
            public void scrollChanged(int l, int t) {
                // Engine scroll changes feed the mirror, which then sets the frame's own scroll
                // position through commitBackendScroll.
                scrollMirror.setOffset(l, t);
            }
        });
        try {
            // The backend is attached before any attribute is forwarded, because the delegate
            // setters below act on the attached engine view.
            viewDelegate.attachBackend(backend);

            applyInitialViewAttributes(attrs, defStyleAttr, defStyleRes);
            // Copies the flags that applyInitialViewAttributes set on the delegate view back into
            // the frame, so focus traversal and long-click handling on the frame see the same
            // values.
            syncFacadeFocusFlags();
            // Only whether overScrollMode is present in the XML or style is read here; the mode
            // itself is taken from the frame through getOverScrollMode.
            TypedArray ta = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.overScrollMode}, defStyleAttr, defStyleRes);
            boolean xmlOverScroll;
            try {
                xmlOverScroll = ta.hasValue(0);
            } finally {
                ta.recycle();
            }
            // An over-scroll mode given in XML is pushed to the engine view; otherwise the facade adopts the engine's.
            if (xmlOverScroll) {
                applyInitialOverScrollMode(backend);
            } else {
                // super.setOverScrollMode bypasses the override, which would push the engine's own
                // mode straight back to the engine view.
                super.setOverScrollMode(backend.getView().getOverScrollMode());
            }
        } catch (RuntimeException | LinkageError error) {
            try {
                backend.destroy();
            } catch (RuntimeException | LinkageError cleanupError) {
                error.addSuppressed(cleanupError);
            }
            throw error;
        }
        // The settings object is created only after engine setup succeeded; its live check goes
        // through binding::requireLive.
        settings = new SettingsCopier(this::backendSettings, binding::requireLive);
        // The engine view fills the frame as a MATCH_PARENT child.
        addView(backend.getView(), new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The mirror starts from the frame's current scroll position, taken after the engine view
        // was added.
        scrollMirror.attach(backend.getView(), getScrollX(), getScrollY());
        viewDelegate.finishSetup();
        // Registration comes last, so the bridge only sees a view whose delegate setup has
        // finished.
        PopupWindowBridge.register(this, this.popupAccess);
    }

    /**
     * Pushes the frame's current over-scroll mode to the given backend's view, passing false as
     * the last argument where setOverScrollMode passes true. It is used for the first backend when
     * the XML set a mode, and for every replacement backend.
     */
    private void applyInitialOverScrollMode(EngineBackend backend) {
        OverScrollHelper.apply(backend.getView(), session.info.getEngineType(), getOverScrollMode(), false);
    }

    /** Creates a popup WebView that shares the parent's profile and session. */
    public static WebView createPopup(Context context, WebView parent) {
        // parent must be non-null and usable on the main thread. The popup copies its profile id
        // and shares its router, and is built as private with false for createBinding.
        Objects.requireNonNull(parent,
            CommonStringsB.decode(encodedStrings, 7, 6, 1166));
        parent.checkThread();
        String profileId = parent.getProfileId();
        EngineRouter router = parent.session;
        return new WebView(context, null, 0, 0, profileId, true, router);
    }

    public static WebView create(Context context, String profileId) {
        // ProfileManager.requireId rejects an invalid id before any view is built, and its return
        // value becomes the profile id.
        return new WebView(context, null, 0, 0, ProfileManager.requireId(profileId), true);
    }

    /**
     * Forwards the supported standard view attributes from the inflated XML
     * to the view delegate.
     */
    private void applyInitialViewAttributes(AttributeSet attrs, int defStyleAttr,
                                            int defStyleRes) {
        // Only these attributes are forwarded to the delegate; the frame does not read the rest
        // itself here.
        int[] supportedAttrs = new int[] {
            android.R.attr.longClickable,
            android.R.attr.hapticFeedbackEnabled,
            android.R.attr.focusable,
            android.R.attr.focusableInTouchMode,
            android.R.attr.scrollbars,
            android.R.attr.scrollbarStyle,
            android.R.attr.fadeScrollbars
        };
        // obtainStyledAttributes expects its attribute array in ascending order, so the array is
        // sorted, and index i then refers to the sorted position. That is why the switch goes by
        // supportedAttrs[i] and not by the order written above.
        Arrays.sort(supportedAttrs);
        TypedArray a = getContext().obtainStyledAttributes(
            attrs, supportedAttrs, defStyleAttr, defStyleRes);
        try {
            for (int i = 0; i < supportedAttrs.length; i++) {
                // Attributes absent from both the XML and the style are skipped, so the delegate
                // keeps its own defaults, and the default arguments of the getters below only
                // matter for the typed value itself.
                if (!a.hasValue(i)) continue;
                switch (supportedAttrs[i]) {
                    case android.R.attr.longClickable:
                        viewDelegate.setLongClickable(a.getBoolean(i, false));
                        break;
                    case android.R.attr.hapticFeedbackEnabled:
                        viewDelegate.setHapticFeedbackEnabled(a.getBoolean(i, true));
                        break;
                    case android.R.attr.focusable:
                        // focusable can be a boolean or the enum value auto. true and false become
                        // FOCUSABLE and NOT_FOCUSABLE, and any other value, such as
                        // FOCUSABLE_AUTO, is passed through as an int.
                        if (a.peekValue(i).type == TypedValue.TYPE_INT_BOOLEAN) {
                            viewDelegate.setFocusable(a.getBoolean(i, false)
                                ? View.FOCUSABLE
                                : View.NOT_FOCUSABLE);
                        } else {
                            viewDelegate.setFocusable(a.getInt(i, 0));
                        }
                        break;
                    case android.R.attr.focusableInTouchMode:
                        viewDelegate.setFocusableInTouchMode(a.getBoolean(i, false));
                        break;
                    case android.R.attr.scrollbars:
                        {
                            int scrollbars = a.getInt(i, 0);
                            // The flag mask sets each axis on its own, e.g. scrollbars="vertical"
                            // turns horizontal off and vertical on. 0x100 and 0x200 are
                            // View.SCROLLBARS_HORIZONTAL and SCROLLBARS_VERTICAL, hidden from apps.
                            viewDelegate.setHorizontalScrollBarEnabled(
                                (scrollbars & 0x100) != 0);
                            viewDelegate.setVerticalScrollBarEnabled(
                                (scrollbars & 0x200) != 0);
                        }
                        break;
                    case android.R.attr.scrollbarStyle:
                        // The style is passed on as the framework's int constant, without mapping.
                        viewDelegate.setScrollBarStyle(a.getInt(i, 0));
                        break;
                    case android.R.attr.fadeScrollbars:
                        viewDelegate.setScrollbarFadingEnabled(a.getBoolean(i, true));
                        break;
                }
            }
        } finally {
            a.recycle();
        }
    }

    /**
     * Posts the profile operation result to the callback on the main thread.
     */
    private static void deliver(ValueCallback<ProfileOperationResult> callback,
                                ProfileOperationResult.Code code,
                                String message) {
        // A new Handler on the main looper posts the result, so the callback runs on a later
        // main-loop turn even when deliver is called from the main thread, and the caller has
        // already returned by then.
        new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue(new ProfileOperationResult(code, message)));
    }

    // ── Thread guard ──────────────────────────────────────────────────────────

    private void checkThread() {
        // The thread assertion comes first, then the binding's usability check. Nearly every
        // public entry point calls this before it touches backend.
        XbsRuntime.assertMainThread();
        binding.ensureUsable();
    }

    /**
     * Moves only the frame's own scroll position. The scrollTo override is bypassed because it
     * would forward the position to the delegate view and cause another scroll report.
     */
    private void commitBackendScroll(int x, int y) {
        super.scrollTo(x, y);
    }

    /**
     * Runs one main-loop turn after switchProfile found the same profile. expectedBackend was
     * captured when the report was posted, so if a swap replaced the backend in between, or the
     * binding stopped being ready, the answer becomes INVALID_STATE.
     */
    private void reportProfileSwitchResult(ValueCallback callback, EngineBackend expectedBackend) {
        ProfileOperationResult.Code code;
        // The switch only succeeds if the backend it was made for is still the current one.
        if (binding.isReady() && this.backend == expectedBackend) {
            code = ProfileOperationResult.Code.OK;
        } else {
            code = ProfileOperationResult.Code.INVALID_STATE;
        }
        callback.onReceiveValue(new ProfileOperationResult(
                code,
                KotlinStrings.decode(encodedStrings, 55, 46, 1929)));
    }

    private void applyProfileSwitch(String profileName, ValueCallback callback) {
        ProfileOperationResult result;
        // The view may have been destroyed between the post and this run; then nothing is replaced
        // and the callback gets INVALID_STATE.
        if (binding.isDestroyed()) {
            result = new ProfileOperationResult(
                    ProfileOperationResult.Code.INVALID_STATE,
                    LzStringsB.decode(encodedStrings, 101, 43, 2250));
            callback.onReceiveValue(result);
            return;
        }
        try {
            // false means JavaScript interfaces are not carried over, unlike setProfile; a failure
            // before or after the swap lands in the catch below.
            replaceBackend(profileName, false);
            // After a successful swap the binding commits the switch, the delegate learns of the
            // new backend and refreshes its view state, and the controls owner is told last.
            binding.commitProfileSwitch();
            viewDelegate.notifyBackendChanged();
            viewDelegate.refreshViewState();
            if (browserControlsOwner != null) {
                browserControlsOwner.onBackendChanged();
            }
            result = new ProfileOperationResult(
                    ProfileOperationResult.Code.OK,
                    ExtraKeyDecoder.decode(encodedStrings, 144, 34, 1703));
        } catch (RuntimeException | LinkageError error) {
            // A first-phase failure leaves the old backend in the field, and it is re-enabled here
            // because switchProfile switched its callbacks off before posting this call.
            binding.rollbackProfileSwitch();
            if (!binding.isDestroyed()) {
                backend.setProfileCallbacksEnabled(true);
            }
            // The message ends with the error's toString(). Without destruction the prefix is
            // empty, so an IllegalStateException carrying the text boom yields
            // "java.lang.IllegalStateException: boom".
            result = new ProfileOperationResult(
                    binding.isDestroyed()
                            ? ProfileOperationResult.Code.INVALID_STATE
                            : ProfileOperationResult.Code.INITIALIZATION_FAILED,
                    (binding.isDestroyed()
                            ? LzStringsB.decode(encodedStrings, 178, 50, 1337)
                            : "")
                            + error);
        }
        callback.onReceiveValue(result);
    }

    private boolean rejectPendingProxyRequest(String url, Map<String, String> headers) {
        // The caller loads normally unless the session runs the Xbs engine and ProxyController
        // reports that profile requests are blocked.
        if (!session.isXbsEngine()
                || !ProxyController.getInstance().profileRequestsBlocked()) {
            return false;
        }
        // Backend and client are captured now, so the posted error names the ones current when the
        // load was requested, even if a swap happens before it runs.
        EngineBackend backend = this.backend;
        WebViewClient client = webViewClient;
        // null headers become an empty map. Otherwise the headers are copied into a new map and
        // wrapped as unmodifiable, so later changes by the caller do not reach the client.
        Map<String, String> safeHeaders = headers == null
                ? Collections.emptyMap()
                : Collections.unmodifiableMap(new LinkedHashMap<>(headers));
        // The error is posted, so the caller's loadUrl returns before onReceivedError runs. With
        // no client the load is still dropped and nothing is reported.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (client != null) {
                client.onReceivedError(
                        this,
                        backend,
                        url,
                        safeHeaders,
                        new WebViewClient.XbsError(
                                WebViewClient.ERROR_PROXY_AUTHENTICATION,
                                "proxy settings unavailable"));
            }
        });
        // true tells loadUrl to skip the backend load.
        return true;
    }

    private void replaceBackend(String profileName, boolean keepJavascriptInterfaces) {
        // The flag is cleared in finally, so a failed replacement does not leave input and
        // delegate callbacks blocked.
        replacingBackend = true;
        try {
            replaceBackendContents(profileName, keepJavascriptInterfaces);
        } finally {
            replacingBackend = false;
        }
    }

    private void replaceBackendContents(String profileName, boolean keepJavascriptInterfaces) {
        // The first phase prepares a new backend next to the old one and can be undone by
        // destroying the new one. The second phase swaps fields and views, and on failure leaves
        // no usable backend.
        EngineBackend oldBackend = backend;
        // The new backend comes from the same router, and its profile callbacks stay off until the
        // very end of the second phase.
        EngineBackend newBackend = XbsRuntime.createBinding(session, this, profileName).backend;
        try {
            newBackend.setProfileCallbacksEnabled(false);
            // Settings and view state are copied from the old backend. The remembered scale,
            // renderer policy, over-scroll mode, clients and listener are then applied, so the new
            // engine starts out configured like the old one.
            SettingsCopier.copy(oldBackend.getSettings(), newBackend.getSettings());
            newBackend.copyViewStateFrom(oldBackend);
            if (initialScaleInPercent != null) {
                BackendResolver.resolve(newBackend).setInitialScale(initialScaleInPercent);
            }
            if (rendererRequestedPriority != null) {
                BackendHolder.resolve(newBackend).setRendererPriorityPolicy(
                        rendererRequestedPriority,
                        rendererPriorityWaivedWhenNotVisible);
            }
            applyInitialOverScrollMode(newBackend);
            newBackend.setWebViewClient(webViewClient);
            newBackend.setWebChromeClient(chromeClient);
            newBackend.setDownloadListener(downloadListener);
            // The delegate prepares the new backend while the old one is still attached.
            viewDelegate.prepare(newBackend);
            if (keepJavascriptInterfaces) {
                javascriptInterfaces.forEach((name, object) -> newBackend.addJavascriptInterface(object, name));
            }
            // The new view is added while the old one is still a child, so for a moment the frame
            // holds both.
            addView(newBackend.getView(), new LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT));
        } catch (RuntimeException | LinkageError error) {
            // Cleanup undoes only first-phase work: the new backend is destroyed, and its view is
            // removed if it was already added. The old backend, still in the field, is untouched.
            newBackend.destroy();
            if (newBackend.getView().getParent() == this) {
                removeView(newBackend.getView());
            }
            throw error;
        }
        // The controls owner is notified before the backend is swapped.
        if (browserControlsOwner != null) {
            browserControlsOwner.onBackendWillChange();
        }
        // The old backend's profile callbacks go off before backend and profileId are reassigned.
        oldBackend.setProfileCallbacksEnabled(false);
        backend = newBackend;
        profileId = profileName;

        // Without keepJavascriptInterfaces the record is emptied, which matches the new backend,
        // because it received none.
        if (!keepJavascriptInterfaces) {
            javascriptInterfaces.clear();
        }
        boolean oldDestroyed = false;
        try {
            removeView(oldBackend.getView());
            viewDelegate.attach(newBackend);
            scrollMirror.attach(newBackend.getView(), getScrollX(), getScrollY());
            syncFacadeFocusFlags();
            // oldDestroyed is set before destroy is called, so if destroy itself throws, the catch
            // below does not call it a second time.
            oldDestroyed = true;
            oldBackend.destroy();
            // The new backend's callbacks are enabled last, after its view is attached, the mirror
            // is reattached, the flags are resynced and the old backend is gone.
            newBackend.setProfileCallbacksEnabled(true);
        } catch (RuntimeException | LinkageError error) {
            // Past the swap there is no old backend to fall back to, so the binding is marked
            // failed instead, and both backends are released.
            binding.markFailed();
            // Both backends are released, and removeAllViews empties the frame, because neither
            // engine view can be shown any more.
            if (!oldDestroyed) {
                oldBackend.destroy();
            }
            newBackend.destroy();
            removeAllViews();
            throw error;
        }
    }

    private void requireProfiles() {
        // Only Xbs sessions support profiles; setProfile throws here, whereas switchProfile
        // reports UNSUPPORTED through its callback instead.
        if (!session.isXbsEngine()) {
            throw new UnsupportedOperationException(RangeCoderStringsC.decode(
                    encodedStrings,
                    228,
                    31,
                    1375));
        }
    }

    private int scrollMetric(int viewDelegateMetric, int fallback) {
        EngineBackend currentBackend = backend;
        // The metric codes follow the compute overrides below: 0, 1 and 2 are horizontal range,
        // offset and extent; 3, 4 and 5 are the vertical ones. The fallback is the frame's own
        // value, used while backend is still null and after destruction.
        if (currentBackend == null || binding.isDestroyed()) {
            return fallback;
        }
        // Backends below delegate contract version 1 do not report scroll metrics.
        if (currentBackend.getViewDelegateContractVersion() < 1) {
            return fallback;
        }
        return currentBackend.getViewScrollMetric(viewDelegateMetric);
    }

    /**
     * Static and global: no thread or binding check is made.
     */
    public static void setWebContentsDebuggingEnabled(boolean enabled) {
        XbsRuntime.setWebContentsDebuggingEnabled(enabled);
    }

    /**
     * Copies four flags from the delegate view into the frame through the framework setters:
     * focusable, focusable-in-touch-mode, long-clickable and haptic feedback. From API 26 the int
     * form keeps values such as FOCUSABLE_AUTO; earlier releases only offer the boolean.
     */
    private void syncFacadeFocusFlags() {
        View view = viewDelegate.getView();
        // The flag covers the whole copy and is cleared in finally, so an exception does not leave
        // the focus setters stuck on the framework path.
        synchronizingViewFlags = true;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                super.setFocusable(view.getFocusable());
            } else {
                super.setFocusable(view.isFocusable());
            }
            super.setFocusableInTouchMode(view.isFocusableInTouchMode());
            super.setLongClickable(view.isLongClickable());
            super.setHapticFeedbackEnabled(view.isHapticFeedbackEnabled());
        } finally {
            synchronizingViewFlags = false;
        }
    }

    public void addJavascriptInterface(Object object, String name) {
        // The backend is called before the record is updated, so if it throws, the map is
        // unchanged; a repeated name replaces the recorded object.
        checkThread();
        backend.addJavascriptInterface(object, name);
        javascriptInterfaces.put(name, object);
    }

    @Override
    protected boolean awakenScrollBars() {
        // The facade only shows its own scroll bars before the delegate view exists.
        if (viewDelegate != null) {
            return false;
        }
        return super.awakenScrollBars();
    }

    /** The profile the current engine was created for. */
    public String getProfileId() {
        return profileId;
    }

    /**
     * Reads the backend field on each call; SettingsCopier gets this method as its source.
     */
    private WebSettings backendSettings() {
        return backend.getSettings();
    }

    /** The settings of whichever engine the view holds at the time of each call. */
    public WebSettings getSettings() {
        checkThread();
        return settings;
    }

    public boolean isDestroyed() {
        // Answers without a thread or binding check, so it can be called on any state.
        return binding.isDestroyed();
    }

    /**
     * Package-level access for the cookie manager. It returns the backend current at call time,
     * which a later profile swap replaces.
     */
    EngineBackend backendForCookieManager() {
        checkThread();
        return backend;
    }

    BrowserControlsBackend browserControlsBackend() {
        // Unlike the checkThread-guarded calls, only the main thread and destruction are checked
        // before the current backend is asked.
        XbsRuntime.assertMainThread();
        if (binding.isDestroyed()) {
            throw new IllegalStateException(DeliveryTextTable.decode(encodedStrings, 259, 20, 776));
        }
        return backend.getBrowserControlsBackend();
    }

    public boolean canGoBack() {
        checkThread();
        return backend.canGoBack();
    }

    public boolean canGoBackOrForward(int steps) {
        checkThread();
        return backend.canGoBackOrForward(steps);
    }

    public boolean canGoForward() {
        checkThread();
        return backend.canGoForward();
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        // After destroy the frame's own answer is used instead of the released engine view's.
        if (viewDelegate != null && !binding.isDestroyed()) {
            return this.viewDelegate.getView().canScrollHorizontally(direction);
        }
        return super.canScrollHorizontally(direction);
    }

    @Override
    public boolean canScrollVertically(int direction) {
        if (viewDelegate != null && !binding.isDestroyed()) {
            return this.viewDelegate.getView().canScrollVertically(direction);
        }
        return super.canScrollVertically(direction);
    }

    public boolean canZoomIn() {
        checkThread();
        // Zoom queries go through BackendResolver.resolve applied to the current backend.
        return BackendResolver.resolve(backend).canZoomIn();
    }

    public boolean canZoomOut() {
        checkThread();
        return BackendResolver.resolve(backend).canZoomOut();
    }

    /**
     * Claiming again with the current owner returns early. A different owner while one is set
     * throws IllegalStateException. A null owner returns early when none is set and throws when
     * one is.
     */
    void claimBrowserControls(BrowserControlsLayout owner) {
        checkThread();
        BrowserControlsLayout currentOwner = browserControlsOwner;
        if (currentOwner == owner) {
            return;
        }
        if (currentOwner != null) {
            throw new IllegalStateException(CheckStringsA.decode(encodedStrings, 279, 52, 1322));
        }
        browserControlsOwner = owner;
    }

    public void clearCache(boolean includeDiskFiles) {
        checkThread();
        backend.clearCache(includeDiskFiles);
    }

    public void clearHistory() {
        checkThread();
        backend.clearHistory();
    }

    /**
     * Each compute override passes its metric code and the frame's own value. For example,
     * computeVerticalScrollOffset asks for code 4 and returns the frame's offset when the backend
     * reports contract version 0.
     */
    @Override
    protected int computeHorizontalScrollExtent() {
        return scrollMetric(2, super.computeHorizontalScrollExtent());
    }

    @Override
    protected int computeHorizontalScrollOffset() {
        return scrollMetric(1, super.computeHorizontalScrollOffset());
    }

    @Override
    protected int computeHorizontalScrollRange() {
        return scrollMetric(0, super.computeHorizontalScrollRange());
    }

    @Override
    protected int computeVerticalScrollExtent() {
        return scrollMetric(5, super.computeVerticalScrollExtent());
    }

    @Override
    protected int computeVerticalScrollOffset() {
        return scrollMetric(4, super.computeVerticalScrollOffset());
    }

    @Override
    protected int computeVerticalScrollRange() {
        return scrollMetric(3, super.computeVerticalScrollRange());
    }

    /**
     * Repeated calls return at once. The controls owner is told first, while the backend is still
     * alive.
     */
    public void destroy() {
        XbsRuntime.assertMainThread();
        if (binding.isDestroyed()) {
            return;
        }
        if (browserControlsOwner != null) {
            browserControlsOwner.onWebViewDestroyed();
        }
        // The binding is marked destroyed before the delegate, the mirror and the popup
        // registration are released.
        this.binding.markDestroyed();
        this.viewDelegate.release();
        this.scrollMirror.detach();
        PopupWindowBridge.unregister(this);
        // Child views are removed before the backend is destroyed, so the engine view has already
        // left the frame.
        removeAllViews();
        backend.destroy();
        javascriptInterfaces.clear();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Before the delegate exists, keys go to the framework. Afterwards they are refused with
        // false while the binding is not ready or a swap is running.
        if (viewDelegate != null && (!binding.isReady() || replacingBackend)) {
            return false;
        }
        return super.dispatchKeyEvent(event);
    }

    public void dispatchLaunchIntent(Intent launchIntent, String launchDataToken) {
        checkThread();
        DelegateView packet = DelegateView.create(launchIntent, launchDataToken);
        // The packet is built before the contract version is checked, so DelegateView.create runs
        // even when the backend is then rejected; only version 1 exactly is accepted.
        if (backend.getWebLaunchContractVersion() != 1) {
            throw new UnsupportedOperationException(CommonStringsA.decode(encodedStrings, 331, 50, 3120));
        }
        backend.dispatchLaunch(packet.payload, packet.token);
        // The binding records the dispatch only after the backend accepted it.
        binding.onLaunchDispatched();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (viewDelegate != null && (!binding.isReady() || replacingBackend)) {
            return false;
        }
        // The previous value is restored rather than cleared, so when a nested dispatch returns,
        // the flag stays set for the outer one.
        boolean wasDispatchingTouch = dispatchingTouch;
        dispatchingTouch = true;
        try {
            return super.dispatchTouchEvent(event);
        } finally {
            dispatchingTouch = wasDispatchingTouch;
        }
    }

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
        // Loading also requires the binding to be ready, not just usable.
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
        // url is checked for null before the proxy gate, so a null url throws even when requests
        // are blocked.
        Objects.requireNonNull(url, AnalyticsLogStrings.decode(encodedStrings, 381, 3, 531));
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
        Objects.requireNonNull(url, DeltaStrings.decode(encodedStrings, 384, 3, 1507));
        if (!rejectPendingProxyRequest(url, headers)) {
            backend.loadUrl(url, headers);
        }
    }

    @Override
    public boolean onCheckIsTextEditor() {
        if (viewDelegate == null) {
            return super.onCheckIsTextEditor();
        }
        // While the binding suppresses input, the frame reports that it is not a text editor.
        return binding.suppressesInput() ? false : viewDelegate.getView().onCheckIsTextEditor();
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        if (viewDelegate == null) {
            return super.onCreateInputConnection(outAttrs);
        }
        // Returning null creates no input connection while input is suppressed.
        return binding.suppressesInput() ? null : viewDelegate.getView().onCreateInputConnection(outAttrs);
    }

    @Override
    public void onDrawForeground(Canvas canvas) {
        // The flag covers only the framework's foreground drawing and is cleared in finally.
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
        if (scrollMirror == null) {
            return;
        }
        // After each layout the mirror records offsets against the engine view's new position; the
        // null check covers layout before the field is assigned.
        scrollMirror.captureOffsets();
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
        // Touches are refused while the binding does not accept them or a swap is running; false
        // leaves the event unconsumed.
        if (!binding.acceptsTouch() || replacingBackend) {
            return false;
        }
        // A touch that arrives while dispatchTouchEvent is on the stack is refused unless the
        // delegate allows re-entry.
        if (dispatchingTouch && !viewDelegate.allowsReentrantTouch()) {
            return false;
        }
        // Translate the event into the engine view's coordinates while it is dispatched.
        View backendView = viewDelegate.getView();
        // Example: with the frame scrolled to y 300 and the engine view at top 0, offsetY is 300,
        // so a touch at y 50 reaches the engine at y 350.
        float offsetX = getScrollX() - backendView.getLeft();
        float offsetY = getScrollY() - backendView.getTop();
        // With no offset the event is passed through untouched.
        if (offsetX == 0f && offsetY == 0f) {
            return backend.onViewTouchEvent(ev);
        }
        ev.offsetLocation(offsetX, offsetY);
        try {
            return backend.onViewTouchEvent(ev);
        } finally {
            // The shift is undone in finally because the caller keeps using the same MotionEvent
            // object.
            ev.offsetLocation(-offsetX, -offsetY);
        }
    }

    public void pauseTimers() {
        checkThread();
        backend.pauseTimers();
    }

    // Without a delegate the framework handles the click; otherwise it goes to the
    // delegate's view, and only while the binding is ready.
    @Override
    public boolean performLongClick() {
        ViewDelegate delegate = this.viewDelegate;
        // The state value is XORed with 0x661 on each pass. 1616 gives 49, where a null delegate
        // sets 1709, which gives 204 and the framework call. Otherwise it sets 1678, which gives
        // 239 and reads binding readiness.
        int stateSelectorState = 1616;
        while (true) {
            stateSelectorState ^= 0x661;
            if (stateSelectorState != 14) {
                if (stateSelectorState != 49) {
                    if (stateSelectorState != 204) {
                        if (stateSelectorState != 239) {
                            continue;
                        }
                        boolean bindingReady = binding.isReady();
                        // The inner value is XORed with 0x6dd, and 1740 gives 17. A ready binding
                        // sets 1833, which gives 500 and the delegate call. A binding that is not
                        // ready sets 1802, which gives 471 and return false.
                        int stateSelectorState4 = 1740;
                        while (true) {
                            stateSelectorState4 ^= 0x6dd;
                            if (stateSelectorState4 != 17) {
                                if (stateSelectorState4 != 54) {
                                    if (stateSelectorState4 != 471) {
                                        if (stateSelectorState4 != 500) {
                                            continue;
                                        }
                                        boolean handled = this.viewDelegate.getView().performLongClick();
                                        // 1864 XOR 0x759 gives 17. When handled, it sets 48736,
                                        // which gives 47417, and that loop ends in return true.
                                        // Otherwise it sets 48705, which gives 47384 and breaks
                                        // out to return false. The method thus returns the
                                        // delegate view's own answer.
                                        int stateSelectorState5 = 1864;
                                        while (true) {
                                            stateSelectorState5 ^= 0x759;
                                            if (stateSelectorState5 != 17) {
                                                if (stateSelectorState5 == 47384) {
                                                    break;
                                                }
                                                if (stateSelectorState5 == 47417) {
                                                    // 48767 XOR 0xbe90 gives 239, which sets 48798, and
                                                    // that gives 14 and return true.
                                                    int stateSelectorState2 = 48767;
                                                    while (true) {
                                                        stateSelectorState2 ^= 0xbe90;
                                                        if (stateSelectorState2 == 14) {
                                                            return true;
                                                        }
                                                        if (stateSelectorState2 != 239) {
                                                            continue;
                                                        }
                                                        stateSelectorState2 = 48798;
                                                    }
                                                }
                                                if (stateSelectorState5 != 47483) {
                                                    continue;
                                                }
                                            } else if (handled) {
                                                stateSelectorState5 = 48736;
                                                continue;
                                            }
                                            stateSelectorState5 = 48705;
                                        }
                                    }
                                    return false;
                                }
                            } else if (bindingReady) {
                                stateSelectorState4 = 1833;
                                continue;
                            }
                            stateSelectorState4 = 1802;
                        }
                    }
                    return super.performLongClick();
                }
                if (delegate == null) {
                    stateSelectorState = 1709;
                    continue;
                }
            }
            stateSelectorState = 1678;
        }
    }

    // Same as above, with the point moved into the delegate view's coordinates.
    @Override
    public boolean performLongClick(float x, float y) {
        ViewDelegate delegate = this.viewDelegate;
        // Routing matches the overload above: a null delegate leads through 1709 and 204 to the
        // framework, any other delegate through 1678 and 239 to the readiness check.
        int stateSelectorState = 1616;
        while (true) {
            stateSelectorState ^= 0x661;
            if (stateSelectorState != 14) {
                if (stateSelectorState != 49) {
                    if (stateSelectorState != 204) {
                        if (stateSelectorState != 239) {
                            continue;
                        }
                        boolean bindingReady = binding.isReady();
                        // Here the test is inverted. A binding that is not ready sets 1833, which
                        // gives 500 and return false. A ready binding sets 1802, which gives 471
                        // and the delegate call.
                        int stateSelectorState4 = 1740;
                        while (true) {
                            stateSelectorState4 ^= 0x6dd;
                            if (stateSelectorState4 != 17) {
                                if (stateSelectorState4 != 54) {
                                    if (stateSelectorState4 != 471) {
                                        if (stateSelectorState4 != 500) {
                                            continue;
                                        }
                                        return false;
                                    }
                                    View delegateView = this.viewDelegate.getView();
                                    // Example: x 10 and y 20, with the frame scrolled to (0, 300)
                                    // and the engine view at (0, 0), reach the delegate view as
                                    // (10, 320).
                                    return delegateView.performLongClick(x + getScrollX() - delegateView.getLeft(),
                                            y + getScrollY() - delegateView.getTop());
                                }
                            } else if (!bindingReady) {
                                stateSelectorState4 = 1833;
                                continue;
                            }
                            stateSelectorState4 = 1802;
                        }
                    }
                    return super.performLongClick(x, y);
                }
                if (delegate == null) {
                    stateSelectorState = 1709;
                    continue;
                }
            }
            stateSelectorState = 1678;
        }
    }

    // Clears the owner only if it is the given layout.
    void releaseBrowserControls(BrowserControlsLayout layout) {
        XbsRuntime.assertMainThread();
        BrowserControlsLayout currentOwner = this.browserControlsOwner;
        // 1616 XOR 0x661 gives 49. A matching owner sets 1709, which gives 204 and clears the
        // field. Any other layout sets 1678, which gives 239 and returns with the owner unchanged.
        int stateSelectorState = 1616;
        while (true) {
            stateSelectorState ^= 0x661;
            if (stateSelectorState != 14) {
                if (stateSelectorState != 49) {
                    if (stateSelectorState != 204) {
                        if (stateSelectorState != 239) {
                            continue;
                        }
                    } else {
                        this.browserControlsOwner = null;
                    }
                    return;
                }
                if (currentOwner == layout) {
                    stateSelectorState = 1709;
                    continue;
                }
            }
            stateSelectorState = 1678;
        }
    }

    /**
     * Reload runs checkThread, invalidates the binding's state, then calls reload on the backend.
     * The binding and backend are read from the fields inside this call.
     */
    public void reload() {
        ViewBinding viewBinding = null;
        // Each pass switches on the hash of stateKey; each case runs one step and names the next
        // state, and only the returning case ends the loop. viewBinding and currentBackend start
        // null and are filled by their own cases.
        String stateKey = "\u06e1\u06e3\u06e2";
        EngineBackend currentBackend = null;
        while (true) {
            switch (stateKey.hashCode()) {
                case 1747742:
                    return;
                case 1748736:
                    checkThread();
                    stateKey = "\u06e4\u06e4";
                    continue;
                case 1749701:
                    viewBinding.invalidateState();
                    stateKey = "\u06e5\u06e2\u06e8";
                    continue;
                case 1752555:
                    currentBackend = this.backend;
                    stateKey = "\u06e8\u06e7\u06e2";
                    continue;
                case 1755587:
                    currentBackend.reload();
                    stateKey = "\u06e0\u06e2\u06e0";
                    continue;
                default:
                    viewBinding = binding;
                    stateKey = "\u06e2\u06e3\u06e6";
                    continue;
            }
        }
    }

    public void removeJavascriptInterface(String name) {
        Map<String, Object> interfaces = null;
        // One step per pass, chosen by the hash of stateKey: the cases check the thread, remove
        // the name from the current backend and drop it from javascriptInterfaces. currentBackend
        // and interfaces stay null until their cases assign them, and removing an absent name
        // leaves the map as it was.
        String stateKey = "\u06e4\u06e6\u06e2";
        EngineBackend currentBackend = null;
        while (true) {
            switch (stateKey.hashCode()) {
                case 1749637:
                    currentBackend = this.backend;
                    stateKey = "\u06e7\u06e6\u06e2";
                    continue;
                case 1751712:
                    checkThread();
                    stateKey = "\u06e2\u06e1\u06e4";
                    continue;
                case 1752516:
                    interfaces.remove(name);
                    stateKey = "\u06e6\u06e8\u06e4";
                    continue;
                case 1753698:
                    return;
                case 1754595:
                    currentBackend.removeJavascriptInterface(name);
                    stateKey = "\u06e4\u06e7\u06e2";
                    continue;
                default:
                    interfaces = javascriptInterfaces;
                    stateKey = "\u06e5\u06e1\u06e0";
                    continue;
            }
        }
    }

    // Focus requests go to the delegate's view while the binding is ready.
    @Override
    public boolean requestFocus(int direction, Rect prev) {
        ViewDelegate delegate = this.viewDelegate;
        // A null delegate leads through 204 to the framework. Otherwise 239 reads readiness: a
        // binding that is not ready goes via 1833 to 500 and false, and a ready one goes via 1802
        // to 471, the thread check and the delegate view's request.
        int stateSelectorState = 1616;
        while (true) {
            stateSelectorState ^= 0x661;
            if (stateSelectorState != 14) {
                if (stateSelectorState != 49) {
                    if (stateSelectorState != 204) {
                        if (stateSelectorState != 239) {
                            continue;
                        }
                        boolean bindingReady = binding.isReady();
                        int stateSelectorState4 = 1740;
                        while (true) {
                            stateSelectorState4 ^= 0x6dd;
                            if (stateSelectorState4 != 17) {
                                if (stateSelectorState4 != 54) {
                                    if (stateSelectorState4 != 471) {
                                        if (stateSelectorState4 != 500) {
                                            continue;
                                        }
                                        return false;
                                    }
                                    checkThread();
                                    return this.viewDelegate.getView().requestFocus(direction, prev);
                                }
                            } else if (!bindingReady) {
                                stateSelectorState4 = 1833;
                                continue;
                            }
                            stateSelectorState4 = 1802;
                        }
                    }
                    return super.requestFocus(direction, prev);
                }
                if (delegate == null) {
                    stateSelectorState = 1709;
                    continue;
                }
            }
            stateSelectorState = 1678;
        }
    }

    public void resumeTimers() {
        checkThread();
        backend.resumeTimers();
    }

    // Only contract version 1 of the backend supports revoking background permissions.
    public void revokeBackgroundPermissions(String origin) {
        checkThread();
        // The origin is normalized before the version check, so UrlNormalizer runs even when the
        // call then throws.
        String normalizedOrigin = UrlNormalizer.normalize(origin);
        int contractVersion = backend.getBackgroundTasksContractVersion();
        // Contract version 1 sets 1709, which gives 204: the backend revokes for the normalized
        // origin and the binding state is invalidated. Any other version sets 1678, which gives
        // 239 and throws UnsupportedOperationException.
        int stateSelectorState = 1616;
        while (true) {
            stateSelectorState ^= 0x661;
            if (stateSelectorState != 14) {
                if (stateSelectorState != 49) {
                    if (stateSelectorState != 204) {
                        if (stateSelectorState == 239) {
                            throw new UnsupportedOperationException(RangeCoderStringsD.decode(encodedStrings, 387, 62,
                                    1706));
                        }
                        continue;
                    }
                    backend.revokeBackgroundPermissions(normalizedOrigin);
                    binding.invalidateState();
                    return;
                }
                if (contractVersion == 1) {
                    stateSelectorState = 1709;
                    continue;
                }
            }
            stateSelectorState = 1678;
        }
    }

    @Override
    public void scrollBy(int x, int y) {
        ViewDelegate delegate = this.viewDelegate;
        // A null delegate leads through 204 and scrolls the frame itself. Otherwise 239 scrolls
        // the delegate view and then calls syncScrollPosition on the delegate, without touching
        // the frame's own position here.
        int stateSelectorState = 1616;
        while (true) {
            stateSelectorState ^= 0x661;
            if (stateSelectorState != 14) {
                if (stateSelectorState != 49) {
                    if (stateSelectorState != 204) {
                        if (stateSelectorState != 239) {
                            continue;
                        }
                        checkThread();
                        this.viewDelegate.getView().scrollBy(x, y);
                        this.viewDelegate.syncScrollPosition();
                        return;
                    }
                    super.scrollBy(x, y);
                    return;
                }
                if (delegate == null) {
                    stateSelectorState = 1709;
                    continue;
                }
            }
            stateSelectorState = 1678;
        }
    }

    @Override
    public void scrollTo(int x, int y) {
        ViewDelegate delegate = this.viewDelegate;
        // Routing matches scrollBy, with absolute coordinates. With a delegate, super.scrollTo is
        // skipped, and the frame's own position is set only by commitBackendScroll, the other
        // caller of super.scrollTo.
        int stateSelectorState = 1616;
        while (true) {
            stateSelectorState ^= 0x661;
            if (stateSelectorState != 14) {
                if (stateSelectorState != 49) {
                    if (stateSelectorState != 204) {
                        if (stateSelectorState != 239) {
                            continue;
                        }
                        checkThread();
                        this.viewDelegate.getView().scrollTo(x, y);
                        this.viewDelegate.syncScrollPosition();
                        return;
                    }
                    super.scrollTo(x, y);
                    return;
                }
                if (delegate == null) {
                    stateSelectorState = 1709;
                    continue;
                }
            }
            stateSelectorState = 1678;
        }
    }

    // With a delegate present, scroll events (TYPE_VIEW_SCROLLED) are dropped.
    @Override
    public void sendAccessibilityEventUnchecked(AccessibilityEvent event) {
        ViewDelegate delegate = this.viewDelegate;
        // Here a non-null delegate sets 1709, which gives 204 and the event-type check. A null
        // delegate sets 1678, which gives 239 and sends the event directly.
        int stateSelectorState = 1616;
        while (true) {
            stateSelectorState ^= 0x661;
            if (stateSelectorState != 14) {
                if (stateSelectorState != 49) {
                    if (stateSelectorState == 204) {
                        // Only TYPE_VIEW_SCROLLED events are suppressed. Every
                        // other type still goes to the framework.
                        int eventType = event.getEventType();
                        // 1740 XOR 0x6dd gives 17. A scrolled event sets 1833, which gives 500 and
                        // returns, dropping it. Any other type sets 1802, which gives 471 and
                        // breaks out to the framework call.
                        int stateSelectorState4 = 1740;
                        while (true) {
                            stateSelectorState4 ^= 0x6dd;
                            if (stateSelectorState4 != 17) {
                                if (stateSelectorState4 != 54) {
                                    if (stateSelectorState4 != 471) {
                                        if (stateSelectorState4 != 500) {
                                            continue;
                                        }
                                        return;
                                    }
                                    break;
                                }
                            } else if (eventType == AccessibilityEvent.TYPE_VIEW_SCROLLED) {
                                stateSelectorState4 = 1833;
                                continue;
                            }
                            stateSelectorState4 = 1802;
                        }
                    } else if (stateSelectorState != 239) {
                        continue;
                    }
                    super.sendAccessibilityEventUnchecked(event);
                    return;
                }
                if (delegate != null) {
                    stateSelectorState = 1709;
                    continue;
                }
            }
            stateSelectorState = 1678;
        }
    }

    EngineRouter sessionForCookieManager() {
        checkThread();
        return session;
    }

    @Override
    public void setBackgroundColor(int color) {
        ViewDelegate delegate = this.viewDelegate;
        // A null delegate leads through 204 and colors the frame. Otherwise 239 colors through the
        // delegate only, and the frame's own background stays as it was.
        int stateSelectorState = 1616;
        while (true) {
            stateSelectorState ^= 0x661;
            if (stateSelectorState != 14) {
                if (stateSelectorState != 49) {
                    if (stateSelectorState != 204) {
                        if (stateSelectorState != 239) {
                            continue;
                        }
                        checkThread();
                        this.viewDelegate.setBackgroundColor(color);
                        return;
                    }
                    super.setBackgroundColor(color);
                    return;
                }
                if (delegate == null) {
                    stateSelectorState = 1709;
                    continue;
                }
            }
            stateSelectorState = 1678;
        }
    }

    public void setDownloadListener(DownloadListener listener) {
        EngineBackend currentBackend = null;
        // Cases chosen by the hash of stateKey check the thread, pass listener to the current
        // backend and store it, so replaceBackendContents can hand it on. currentBackend stays
        // null until its case reads the field.
        String stateKey = "\u06e0\u06e8\u06e0";
        while (true) {
            switch (stateKey.hashCode()) {
                case 56351:
                    currentBackend = this.backend;
                    stateKey = "\u06e0\u06e3\u06e8";
                    continue;
                case 1747781:
                    currentBackend.setDownloadListener(listener);
                    stateKey = "\u06e4\u06df\u06e0";
                    continue;
                case 1751493:
                    this.downloadListener = listener;
                    stateKey = "\u06e7\u06e2\u06e1";
                    continue;
                case 1754470:
                    return;
                default:
                    checkThread();
                    stateKey = "\u06e1\u06e0";
                    continue;
            }
        }
    }

    // With a delegate and outside flag synchronization the value goes to the delegate;
    // otherwise the framework gets it, as a boolean before API 26.
    @Override
    public void setFocusable(int focusable) {
        ViewDelegate delegate = this.viewDelegate;
        // A non-null delegate sets 1709, which gives 204 and the test of synchronizingViewFlags. A
        // null delegate sets 1678, which gives 239 and the framework path.
        int stateSelectorState = 1616;
        while (true) {
            stateSelectorState ^= 0x661;
            if (stateSelectorState != 14) {
                if (stateSelectorState != 49) {
                    if (stateSelectorState == 204) {
                        boolean synchronizingViewFlags = this.synchronizingViewFlags;
                        // When not synchronizing, 1802 gives 471 and the delegated update. When
                        // synchronizing, 1833 gives 500, whose loop runs 1864 to 17 and then 48674
                        // to 47483, and breaks twice into the framework path.
                        int stateSelectorState4 = 1740;
                        while (true) {
                            stateSelectorState4 ^= 0x6dd;
                            if (stateSelectorState4 != 17) {
                                if (stateSelectorState4 != 54) {
                                    if (stateSelectorState4 != 471) {
                                        if (stateSelectorState4 != 500) {
                                            continue;
                                        }
                                        int stateSelectorState5 = 1864;
                                        while (true) {
                                            stateSelectorState5 ^= 0x759;
                                            if (stateSelectorState5 != 17) {
                                                if (stateSelectorState5 != 47483) {
                                                    continue;
                                                }
                                                break;
                                            }
                                            stateSelectorState5 = 48674;
                                        }
                                        break;
                                    }
                                    checkThread();
                                    // beginFlagUpdate and endFlagUpdate surround both the delegate
                                    // change and the copy back into the frame, and endFlagUpdate
                                    // runs in finally even if either step throws.
                                    this.viewDelegate.beginFlagUpdate();
                                    try {
                                        this.viewDelegate.setFocusable(focusable);
                                        syncFacadeFocusFlags();
                                    } finally {
                                        this.viewDelegate.endFlagUpdate();
                                    }
                                    return;
                                }
                            } else if (synchronizingViewFlags) {
                                stateSelectorState4 = 1833;
                                continue;
                            }
                            stateSelectorState4 = 1802;
                        }
                    } else if (stateSelectorState != 239) {
                        continue;
                    }
                    int sdkInt = Build.VERSION.SDK_INT;
                    // 48767 XOR 0xbe90 gives 239. On API 26 or later it sets 48860, which gives 76
                    // and the int overload; otherwise it sets 48829, which gives 45 and the
                    // boolean fallback.
                    int stateSelectorState2 = 48767;
                    while (true) {
                        stateSelectorState2 ^= 0xbe90;
                        if (stateSelectorState2 != 14) {
                            if (stateSelectorState2 == 45) {
                                // 49666 XOR 0xc213 gives 17. Any value other than NOT_FOCUSABLE
                                // sets 49759, which gives 76 and true, so FOCUSABLE_AUTO also
                                // becomes true. NOT_FOCUSABLE sets 49728, which gives 83 and
                                // false.
                                int stateSelectorState3 = 49666;
                                while (true) {
                                    stateSelectorState3 ^= 0xc213;
                                    if (stateSelectorState3 != 17) {
                                        if (stateSelectorState3 != 50) {
                                            boolean focusableFlag;
                                            if (stateSelectorState3 == 76) {
                                                int stateSelectorState6 = 49790;
                                                while (true) {
                                                    stateSelectorState6 ^= 0xc28f;
                                                    if (stateSelectorState6 == 18) {
                                                        break;
                                                    }
                                                    if (stateSelectorState6 != 241) {
                                                        continue;
                                                    }
                                                    stateSelectorState6 = 49821;
                                                }
                                                focusableFlag = true;
                                            } else {
                                                if (stateSelectorState3 != 83) {
                                                    continue;
                                                }
                                                focusableFlag = false;
                                            }
                                            super.setFocusable(focusableFlag);
                                            break;
                                        }
                                    } else if (focusable != View.NOT_FOCUSABLE) {
                                        stateSelectorState3 = 49759;
                                        continue;
                                    }
                                    stateSelectorState3 = 49728;
                                }
                                return;
                            }
                            if (stateSelectorState2 == 76) {
                                super.setFocusable(focusable);
                                int stateSelectorState3 = 48891;
                                while (true) {
                                    stateSelectorState3 ^= 0xbf0c;
                                    if (stateSelectorState3 == 22) {
                                        return;
                                    }
                                    if (stateSelectorState3 != 503) {
                                        continue;
                                    }
                                    stateSelectorState3 = 48922;
                                }
                            }
                            if (stateSelectorState2 != 239) {
                                continue;
                            }
                            if (sdkInt >= Build.VERSION_CODES.O) {
                                stateSelectorState2 = 48860;
                                continue;
                            }
                        }
                        stateSelectorState2 = 48829;
                    }
                }
                if (delegate != null) {
                    stateSelectorState = 1709;
                    continue;
                }
            }
            stateSelectorState = 1678;
        }
    }

    @Override
    public void setFocusable(boolean focusable) {
        ViewDelegate delegate = this.viewDelegate;
        int stateSelectorState = 1616;
        while (true) {
            stateSelectorState ^= 0x661;
            if (stateSelectorState != 14) {
                if (stateSelectorState != 49) {
                    if (stateSelectorState == 204) {
                        boolean synchronizingViewFlags = this.synchronizingViewFlags;
                        // While synchronizing, 1833 leads to 500 and out to
                        // super.setFocusable(boolean). Otherwise 1802 leads to 471 and the int
                        // overload. A null delegate reaches 239 and the framework directly.
                        int stateSelectorState4 = 1740;
                        while (true) {
                            stateSelectorState4 ^= 0x6dd;
                            if (stateSelectorState4 != 17) {
                                if (stateSelectorState4 != 54) {
                                    if (stateSelectorState4 != 471) {
                                        if (stateSelectorState4 != 500) {
                                            continue;
                                        }
                                        int stateSelectorState5 = 1864;
                                        while (true) {
                                            stateSelectorState5 ^= 0x759;
                                            if (stateSelectorState5 != 17) {
                                                if (stateSelectorState5 != 47483) {
                                                    continue;
                                                }
                                                break;
                                            }
                                            stateSelectorState5 = 48674;
                                        }
                                        break;
                                    }
                                    setFocusable(focusable ? View.FOCUSABLE : View.NOT_FOCUSABLE);
                                    // A delegated boolean call becomes FOCUSABLE or
                                    // NOT_FOCUSABLE and goes through the int overload. That keeps
                                    // one delegated path, with its begin/endFlagUpdate bracket,
                                    // for both overloads.
                                    return;
                                }
                            } else if (synchronizingViewFlags) {
                                stateSelectorState4 = 1833;
                                continue;
                            }
                            stateSelectorState4 = 1802;
                        }
                    } else if (stateSelectorState != 239) {
                        continue;
                    }
                    super.setFocusable(focusable);
                    return;
                }
                if (delegate != null) {
                    stateSelectorState = 1709;
                    continue;
                }
            }
            stateSelectorState = 1678;
        }
    }

    @Override
    public void setFocusableInTouchMode(boolean focusableInTouchMode) {
        ViewDelegate delegate = this.viewDelegate;
        // Same routing as setFocusable(int). A delegate outside synchronization gets the value
        // inside the flag-update bracket, and the frame is then resynced. During synchronization,
        // or without a delegate, the framework setter runs.
        int stateSelectorState = 1616;
        while (true) {
            stateSelectorState ^= 0x661;
            if (stateSelectorState != 14) {
                if (stateSelectorState != 49) {
                    if (stateSelectorState == 204) {
                        boolean synchronizingViewFlags = this.synchronizingViewFlags;
                        int stateSelectorState4 = 1740;
                        while (true) {
                            stateSelectorState4 ^= 0x6dd;
                            if (stateSelectorState4 != 17) {
                                if (stateSelectorState4 != 54) {
                                    if (stateSelectorState4 != 471) {
                                        if (stateSelectorState4 != 500) {
                                            continue;
                                        }
                                        int stateSelectorState5 = 1864;
                                        while (true) {
                                            stateSelectorState5 ^= 0x759;
                                            if (stateSelectorState5 != 17) {
                                                if (stateSelectorState5 != 47483) {
                                                    continue;
                                                }
                                                break;
                                            }
                                            stateSelectorState5 = 48674;
                                        }
                                        break;
                                    }
                                    checkThread();
                                    this.viewDelegate.beginFlagUpdate();
                                    try {
                                        this.viewDelegate.setFocusableInTouchMode(focusableInTouchMode);
                                        syncFacadeFocusFlags();
                                    } finally {
                                        this.viewDelegate.endFlagUpdate();
                                    }
                                    return;
                                }
                            } else if (synchronizingViewFlags) {
                                stateSelectorState4 = 1833;
                                continue;
                            }
                            stateSelectorState4 = 1802;
                        }
                    } else if (stateSelectorState != 239) {
                        continue;
                    }
                    super.setFocusableInTouchMode(focusableInTouchMode);
                    return;
                }
                if (delegate != null) {
                    stateSelectorState = 1709;
                    continue;
                }
            }
            stateSelectorState = 1678;
        }
    }

    // The delegate, if any, is updated first; the framework always gets the value too.
    @Override
    public void setHapticFeedbackEnabled(boolean hapticFeedbackEnabled) {
        ViewDelegate delegate = this.viewDelegate;
        // A non-null delegate sets 1709, which gives 204 and the delegate update. Control then
        // falls through to the framework call, which the null-delegate path reaches through 1678
        // and 239.
        int stateSelectorState = 1616;
        while (true) {
            stateSelectorState ^= 0x661;
            if (stateSelectorState != 14) {
                if (stateSelectorState != 49) {
                    if (stateSelectorState != 204) {
                        if (stateSelectorState != 239) {
                            continue;
                        }
                    } else {
                        checkThread();
                        this.viewDelegate.setHapticFeedbackEnabled(hapticFeedbackEnabled);
                    }
                    super.setHapticFeedbackEnabled(hapticFeedbackEnabled);
                    return;
                }
                if (delegate != null) {
                    stateSelectorState = 1709;
                    continue;
                }
            }
            stateSelectorState = 1678;
        }
    }

    @Override
    public void setHorizontalScrollBarEnabled(boolean horizontalScrollBarEnabled) {
        ViewDelegate delegate = this.viewDelegate;
        // A null delegate leads through 1709 and 204 to the framework. Otherwise 1678 and 239
        // update only the delegate, and the frame's own flag stays as it was.
        int stateSelectorState = 1616;
        while (true) {
            stateSelectorState ^= 0x661;
            if (stateSelectorState != 14) {
                if (stateSelectorState != 49) {
                    if (stateSelectorState != 204) {
                        if (stateSelectorState != 239) {
                            continue;
                        }
                        checkThread();
                        this.viewDelegate.setHorizontalScrollBarEnabled(horizontalScrollBarEnabled);
                        return;
                    }
                    super.setHorizontalScrollBarEnabled(horizontalScrollBarEnabled);
                    return;
                }
                if (delegate == null) {
                    stateSelectorState = 1709;
                    continue;
                }
            }
            stateSelectorState = 1678;
        }
    }

    public void setInitialScale(int scaleInPercent) {
        EngineBackend currentBackend = null;
        Integer boxedScale = null;
        // Cases chosen by the hash of stateKey check the thread, box the scale and store it for
        // replaceBackendContents, and apply it through BackendResolver to the current backend.
        // Each local stays null until its case assigns it, and the default case is the apply step.
        String stateKey = "\u06e3\u06e3\u06e3";
        EngineBackend resolvedBackend = null;
        while (true) {
            switch (stateKey.hashCode()) {
                case 56537:
                    resolvedBackend = BackendResolver.resolve(currentBackend);
                    stateKey = "\u06e4\u06e7\u06e2";
                    continue;
                case 1748672:
                    return;
                case 1750659:
                    checkThread();
                    stateKey = "\u06e7\u06e7\u06e1";
                    continue;
                case 1752678:
                    boxedScale = scaleInPercent;
                    stateKey = "\u06e7\u06e1\u06e6";
                    continue;
                case 1754444:
                    initialScaleInPercent = boxedScale;
                    stateKey = "\u06e1\u06e1\u06e0";
                    continue;
                case 1754625:
                    currentBackend = this.backend;
                    stateKey = "\u06e7\u06e0";
                    continue;
                default:
                    resolvedBackend.setInitialScale(scaleInPercent);
                    stateKey = "\u06e5\u06e6\u06e7";
                    continue;
            }
        }
    }

    /**
     * Runs a thread check, a zoom factor check and a backend resolve around the zoom call, one
     * step per pass. The state string in stateKey picks each step. The loop ends only through the case
     * that returns, and a state matching no listed case takes the default branch.
     */
    public void zoomBy(float zoomFactor) {
        String stateKey = "\u06e6\u06e1\u06e7";
        // target stays null until the backend-read or resolve case assigns it, and the zoom case
        // calls through it.
        EngineBackend target = null;
        for (;;) {
            switch (stateKey.hashCode()) {
                default:
                    target = BackendResolver.resolve(backend);
                    stateKey = "\u06df\u06df\u06e6";
                    break;
                case 1746694:
                    target.zoomBy(zoomFactor);
                    stateKey = "\u06e2\u06e8\u06e5";
                    break;
                case 1754539:
                    BackendResolver.validateZoom(zoomFactor);
                    stateKey = "\u06e4\u06e1\u06e5";
                    break;
                case 1753484:
                    checkThread();
                    stateKey = "\u06e7\u06e4\u06e8";
                    break;
                case 1751560:
                    target = backend;
                    stateKey = "\u06e8\u06e6\u06e8";
                    break;
                case 1749855:
                    return;
            }
        }
    }

    public boolean zoomOut() {
        // Cases chosen by the hash of stateKey check the thread, resolve the current backend and
        // ask it to zoom out. result stays false until the zoom case stores the backend's answer,
        // which the returning case hands back.
        String stateKey = "\u06e8\u06e2\u06e5";
        EngineBackend target = null;
        boolean result = false;
        for (;;) {
            switch (stateKey.hashCode()) {
                case 1747715:
                    target = BackendResolver.resolve(backend);
                    stateKey = "\u06e3\u06e8\u06e6";
                    break;
                case 1750817:
                    result = target.zoomOut();
                    stateKey = "\u06e7\u06e1\u06e2";
                    break;
                case 1746968:
                    target = backend;
                    stateKey = "\u06e0\u06e1\u06e4";
                    break;
                default:
                    checkThread();
                    stateKey = "\u06df\u06e8\u06e1";
                    break;
                case 1754440:
                    return result;
            }
        }
    }

    /**
     * Here the default branch is the return, so any unlisted state ends the method with result as
     * it stands, which is false unless the zoomIn case ran.
     */
    public boolean zoomIn() {
        String stateKey = "\u06e0\u06df\u06df";
        // The cases mirror zoomOut: thread check, backend read, resolve through BackendResolver,
        // and the zoomIn call whose answer fills result.
        EngineBackend target = null;
        boolean result = false;
        for (;;) {
            switch (stateKey.hashCode()) {
                case 1747651:
                    target = BackendResolver.resolve(backend);
                    stateKey = "\u06df\u06e3\u06e5";
                    break;
                case 1750787:
                    target = backend;
                    stateKey = "\u06e0\u06df\u06e2";
                    break;
                case 1747648:
                    checkThread();
                    stateKey = "\u06e3\u06e7\u06e7";
                    break;
                case 1746817:
                    result = target.zoomIn();
                    stateKey = "\u06df\u06e2\u06e0";
                    break;
                default:
                    return result;
            }
        }
    }

    public void stopLoading() {
        checkThread();
        backend.stopLoading();
    }

    public void setWebViewClient(WebViewClient client) {
        // Cases chosen by the hash of stateKey check the thread, store client for
        // replaceBackendContents and pass it to the current backend; the default case reads the
        // backend into target.
        String stateKey = "\u06e0\u06e0\u06e1";
        EngineBackend target = null;
        for (;;) {
            switch (stateKey.hashCode()) {
                case 1751744:
                    this.webViewClient = client;
                    stateKey = "\u06e0\u06e8\u06e1";
                    break;
                case 1755561:
                    target.setWebViewClient(client);
                    stateKey = "\u06e4\u06e7\u06e3";
                    break;
                case 1747681:
                    checkThread();
                    stateKey = "\u06e5\u06e2\u06e7";
                    break;
                default:
                    target = backend;
                    stateKey = "\u06e8\u06e6\u06e7";
                    break;
                case 1747929:
                    return;
            }
        }
    }

    public void setWebChromeClient(WebChromeClient client) {
        // Same steps as setWebViewClient for the chrome client; here the default case is the
        // thread check, and target stays null until its case reads the backend.
        String stateKey = "\u06e3\u06e4";
        EngineBackend target = null;
        for (;;) {
            switch (stateKey.hashCode()) {
                case 1749757:
                    target.setWebChromeClient(client);
                    stateKey = "\u06e5\u06e7\u06e5";
                    break;
                case 1752707:
                    this.chromeClient = client;
                    stateKey = "\u06e4\u06e8\u06e6";
                    break;
                default:
                    checkThread();
                    stateKey = "\u06e6\u06e0\u06e7";
                    break;
                case 1753453:
                    target = backend;
                    stateKey = "\u06e2\u06e5\u06e0";
                    break;
                case 1751778:
                    return;
            }
        }
    }

    public void setRendererPriorityPolicy(int priority, boolean waivedWhenNotVisible) {
        // Cases check the thread, resolve the current backend through BackendHolder and apply the
        // policy. They also store waivedWhenNotVisible and the boxed priority so
        // replaceBackendContents can reapply both. The default case stores boxedPriority, which is
        // null until its own case boxes priority.
        String stateKey = "\u06e3\u06e2\u06e5";
        EngineBackend target = null;
        Integer boxedPriority = null;
        for (;;) {
            switch (stateKey.hashCode()) {
                case 1746696:
                    target.setRendererPriorityPolicy(priority, waivedWhenNotVisible);
                    stateKey = "\u06e3\u06e2\u06e4";
                    break;
                case 1750630:
                    checkThread();
                    stateKey = "\u06e0\u06e1\u06e5";
                    break;
                case 1750629:
                    boxedPriority = priority;
                    stateKey = "\u06e6\u06e1\u06e6";
                    break;
                case 1747716:
                    target = backend;
                    stateKey = "\u06e6\u06e0\u06e6";
                    break;
                case 1754596:
                    rendererPriorityWaivedWhenNotVisible = waivedWhenNotVisible;
                    stateKey = "\u06e7\u06e6\u06df";
                    break;
                case 1753452:
                    target = BackendHolder.resolve(target);
                    stateKey = "\u06df\u06df\u06e8";
                    break;
                default:
                    rendererRequestedPriority = boxedPriority;
                    stateKey = "\u06e7\u06e6\u06e3";
                    break;
                case 1754592:
                    return;
            }
        }
    }

    /**
     * Synchronous switch: unlike switchProfile, the backend is replaced within this call,
     * JavaScript interfaces are carried over, and failures surface as exceptions instead of result
     * codes.
     */
    public void setProfile(String profileId) {
        checkThread();
        requireProfiles();
        ProfileManager.requireId(profileId);
        // profileId.equals throws on null, so this relies on profileId being non-null by this point.
        if (profileId.equals(getProfileId())) {
            // Same profile: only the proxy settings are re-applied.
            XbsRuntime.applyProfileProxy(session, profileId);
            return;
        }
        // The binding is suspended across the replacement, and the old backend is asked for
        // requireInitialProfileBinding before it is replaced.
        binding.suspend();
        backend.requireInitialProfileBinding();
        replaceBackend(profileId, true);
        binding.resume();
        // After resume the delegate is detached and attached again, and the controls owner is told
        // of the new backend last.
        viewDelegate.detach();
        viewDelegate.attach();
        BrowserControlsLayout owner = this.browserControlsOwner;
        if (owner != null) {
            owner.onBackendChanged();
        }
    }

    /**
     * Outcomes reach callback as result codes rather than exceptions. Early rejections call it before this
     * method returns. Both success paths call it on a later main-loop turn.
     */
    public void switchProfile(String profileId, ValueCallback<ProfileOperationResult> callback) {
        XbsRuntime.assertMainThread();
        // An invalid id or a null callback throws here instead of reaching the callback.
        ProfileManager.requireId(profileId);
        Objects.requireNonNull(callback, CheckStringsB.decode(encodedStrings, 449, 8, 1065));
        if (!session.isXbsEngine()) {
            deliver(callback, ProfileOperationResult.Code.UNSUPPORTED,
                    CommonStringsB.decode(encodedStrings, 457, 31, 754));
            return;
        }
        // Only one switch runs at a time; the in-progress state is set by beginSwitch further
        // down.
        if (binding.isSwitchInProgress()) {
            deliver(callback, ProfileOperationResult.Code.OPERATION_IN_PROGRESS,
                    CommonStringsC.decode(encodedStrings, 488, 29, 1894));
            return;
        }
        try {
            // prepareSwitch signals an unusable binding with IllegalStateException, whose message
            // is passed on as INVALID_STATE.
            binding.prepareSwitch();
        } catch (IllegalStateException e) {
            deliver(callback, ProfileOperationResult.Code.INVALID_STATE, e.getMessage());
            return;
        }
        // Same profile: only the proxy is re-applied, and a proxy failure becomes
        // PROXY_APPLY_FAILED.
        if (profileId.equals(getProfileId())) {
            try {
                XbsRuntime.applyProfileProxy(session, profileId);
            } catch (RuntimeException | LinkageError e) {
                deliver(callback, ProfileOperationResult.Code.PROXY_APPLY_FAILED,
                        SimpleStringsB.decode(encodedStrings, 517, 40, 1796));
                return;
            }
            // The backend is captured so the posted report can tell whether it was swapped in the
            // meantime.
            EngineBackend currentBackend = backend;
            new Handler(Looper.getMainLooper()).post(() -> reportProfileSwitchResult(callback, currentBackend));
            return;
        }
        binding.beginSwitch();
        // The old backend's callbacks stay off until applyProfileSwitch either swaps it out or
        // re-enables it after a first-phase failure.
        backend.setProfileCallbacksEnabled(false);
        // The backend is replaced on a later main-loop turn.
        new Handler(Looper.getMainLooper()).post(() -> applyProfileSwitch(profileId, callback));
    }

    // Until the delegate exists the plain view handles these calls.
    @Override
    public void setLongClickable(boolean longClickable) {
        // With a delegate, both the delegate and the frame receive the value, so the frame's own
        // flag matches what was asked.
        if (viewDelegate != null) {
            checkThread();
            viewDelegate.setLongClickable(longClickable);
        }
        super.setLongClickable(longClickable);
    }

    @Override
    public void setOnFocusChangeListener(View.OnFocusChangeListener l) {
        // With a delegate, the listener goes only to the delegate, and the frame keeps whatever
        // listener it had.
        if (viewDelegate == null) {
            super.setOnFocusChangeListener(l);
            return;
        }
        checkThread();
        viewDelegate.setOnFocusChangeListener(l);
    }

    @Override
    public void setOnKeyListener(View.OnKeyListener l) {
        // With a delegate, key listeners go only to the delegate.
        if (viewDelegate == null) {
            super.setOnKeyListener(l);
            return;
        }
        checkThread();
        viewDelegate.setOnKeyListener(l);
    }

    @Override
    public void setOnLongClickListener(View.OnLongClickListener l) {
        if (viewDelegate == null) {
            super.setOnLongClickListener(l);
            return;
        }
        checkThread();
        // The listener is set on both. Because the framework's listener setter may change the
        // frame's long-clickable flag, the flag is then set from the delegate view's value.
        super.setOnLongClickListener(l);
        viewDelegate.setOnLongClickListener(l);
        super.setLongClickable(viewDelegate.getView().isLongClickable());
    }

    @Override
    public void setOnTouchListener(View.OnTouchListener l) {
        // With a delegate, touch listeners go only to the delegate, not to the frame.
        if (viewDelegate == null) {
            super.setOnTouchListener(l);
            return;
        }
        checkThread();
        viewDelegate.setOnTouchListener(l);
    }

    @Override
    public void setOverScrollMode(int overScrollMode) {
        // The mode is validated even during the FrameLayout constructor, when backend is still
        // null and only the frame is updated.
        OverScrollHelper.validateMode(overScrollMode);
        if (backend != null) {
            checkThread();
            // Passes true where construction passes false. The frame stores the mode as well, and
            // replacement backends read it through getOverScrollMode.
            OverScrollHelper.apply(backend.getView(), session.info.getEngineType(), overScrollMode, true);
        }
        super.setOverScrollMode(overScrollMode);
    }

    @Override
    public void setScrollbarFadingEnabled(boolean fadeScrollbars) {
        // With a delegate, only the delegate changes; the frame keeps its previous fading setting.
        if (viewDelegate == null) {
            super.setScrollbarFadingEnabled(fadeScrollbars);
            return;
        }
        checkThread();
        viewDelegate.setScrollbarFadingEnabled(fadeScrollbars);
    }

    @Override
    public void setScrollBarStyle(int style) {
        // With a delegate, the style goes only to the delegate.
        if (viewDelegate == null) {
            super.setScrollBarStyle(style);
            return;
        }
        checkThread();
        viewDelegate.setScrollBarStyle(style);
    }

    @Override
    public void setScrollBarSize(int size) {
        // With a delegate, only the delegate's scrollbar size changes.
        if (viewDelegate == null) {
            super.setScrollBarSize(size);
            return;
        }
        checkThread();
        viewDelegate.setScrollBarSize(size);
    }

    @Override
    public void setScrollBarFadeDuration(int fadeDuration) {
        // With a delegate, only the delegate's fade duration changes.
        if (viewDelegate == null) {
            super.setScrollBarFadeDuration(fadeDuration);
            return;
        }
        checkThread();
        viewDelegate.setScrollBarFadeDuration(fadeDuration);
    }

    @Override
    public void setScrollBarDefaultDelayBeforeFade(int ms) {
        // With a delegate, only the delegate's fade delay changes.
        if (viewDelegate == null) {
            super.setScrollBarDefaultDelayBeforeFade(ms);
            return;
        }
        checkThread();
        viewDelegate.setScrollBarDefaultDelayBeforeFade(ms);
    }

    @Override
    public void setVerticalScrollBarEnabled(boolean enabled) {
        // With a delegate, only the delegate changes; isVerticalScrollBarEnabled then reads the
        // delegate view.
        if (viewDelegate == null) {
            super.setVerticalScrollBarEnabled(enabled);
            return;
        }
        checkThread();
        viewDelegate.setVerticalScrollBarEnabled(enabled);
    }

    @Override
    public void setVerticalScrollbarPosition(int position) {
        // With a delegate, only the delegate's scrollbar position changes.
        if (viewDelegate == null) {
            super.setVerticalScrollbarPosition(position);
            return;
        }
        checkThread();
        viewDelegate.setVerticalScrollbarPosition(position);
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * An inner class, so each transport belongs to one outer view; it holds one WebView reference.
     */
    public class WebViewTransport {
        private WebView webView;

        public void setWebView(WebView webView) {
            // Both accessors lock on the transport instance, so a value set on one thread is
            // visible to a getter on another.
            synchronized (this) {
                this.webView = webView;
            }
        }

        public WebView getWebView() {
            WebView result;
            synchronized (this) {
                result = webView;
            }
            return result;
        }
    }

    // Encoded string table.
    private static final short[] encodedStrings = {2450, 2483, 2480, 2487, 2467, 2490, 2466, 1249, 1278, 1259, 1248, 1259, 1276, 3222, 3252, 3241, 3232, 3247, 3242, 3235, 3302, 3254, 3252, 3241, 3262, 3263, 3302, 3250, 3252, 3239, 3240, 3253, 3247, 3250, 3247, 3241, 3240, 3302, 3246, 3239, 3253, 3302, 3240, 3241, 3250, 3302, 3237, 3241, 3243, 3254, 3242, 3235, 3250, 3235, 3234, 2010, 2024, 2020, 2028, 1956, 2041, 2043, 2022, 2031, 2016, 2021, 2028, 1961, 2022, 2041, 2028, 2043, 2024, 2045, 2016, 2022, 2023, 1970, 1961, 2023, 2022, 1961, 2041, 2024, 2030, 2028, 1961, 2043, 2028, 2026, 2022, 2023, 2042, 2045, 2043, 2044, 2026, 2045, 2016, 2022, 2023, 2205, 2223, 2216, 2204, 2211, 2223, 2237, 2282, 2237, 2219, 2233, 2282, 2222, 2223, 2233, 2238, 2232, 2213, 2227, 2223, 2222, 2282, 2216, 2223, 2220, 2213, 2232, 2223, 2282, 2234, 2232, 2213, 2220, 2211, 2214, 2223, 2282, 2233, 2237, 2211, 2238, 2217, 2210, 1779, 1734, 1749, 1728, 1730, 1747, 1671, 1751, 1749, 1736, 1729, 1742, 1739, 1730, 1671, 1733, 1739, 1734, 1737, 1740, 1671, 1751, 1734, 1728, 1730, 1671, 1742, 1748, 1671, 1749, 1730, 1734, 1731, 1758, 1390, 1372, 1371, 1391, 1360, 1372, 1358, 1305, 1360, 1354, 1305, 1356, 1367, 1368, 1359, 1368, 1360, 1365, 1368, 1371, 1365, 1372, 1305, 1368, 1375, 1357, 1372, 1355, 1305, 1355, 1372, 1353, 1365, 1368, 1370, 1372, 1364, 1372, 1367, 1357, 1305, 1375, 1368, 1360, 1365, 1356, 1355, 1372, 1283, 1305, 1295, 1325, 1328, 1337, 1334, 1331, 1338, 1324, 1407, 1325, 1338, 1326, 1322, 1334, 1325, 1338, 1407, 1323, 1335, 1338, 1407, 1287, 1309, 1292, 1407, 1338, 1329, 1336, 1334, 1329, 1338, 863, 877, 874, 862, 865, 877, 895, 808, 865, 891, 808, 876, 877, 891, 892, 890, 871, 881, 877, 876, 1405, 1359, 1352, 1404, 1347, 1359, 1373, 1290, 1355, 1350, 1368, 1359, 1355, 1358, 1363, 1290, 1352, 1359, 1350, 1349, 1348, 1357, 1369, 1290, 1374, 1349, 1290, 1355, 1290, 1352, 1368, 1349, 1373, 1369, 1359, 1368, 1290, 1353, 1349, 1348, 1374, 1368, 1349, 1350, 1369, 1290, 1350, 1355, 1363, 1349, 1375, 1374, 3172, 3160, 3161, 3139, 3088, 3154, 3153, 3155, 3163, 3157, 3166, 3156, 3088, 3156, 3167, 3157, 3139, 3088, 3166, 3167, 3140, 3088, 3139, 3141, 3136, 3136, 3167, 3138, 3140, 3088, 3160, 3167, 3139, 3140, 3088, 3196, 3153, 3141, 3166, 3155, 3160, 3088, 3156, 3157, 3164, 3161, 3142, 3157, 3138, 3145, 614, 609, 639, 1430, 1425, 1423, 1790, 1730, 1731, 1753, 1674, 1736, 1739, 1737, 1729, 1743, 1732, 1742, 1674, 1742, 1733, 1743, 1753, 1674, 1732, 1733, 1758, 1674, 1753, 1759, 1754, 1754, 1733, 1752, 1758, 1674, 1736, 1739, 1737, 1729, 1741, 1752, 1733, 1759, 1732, 1742, 1674, 1754, 1743, 1752, 1735, 1731, 1753, 1753, 1731, 1733, 1732, 1674, 1752, 1743, 1756, 1733, 1737, 1739, 1758, 1731, 1733, 1732, 1098, 1096, 1093, 1093, 1099, 1096, 1098, 1090, 674, 640, 669, 660, 667, 670, 663, 641, 722, 640, 663, 643, 647, 667, 640, 663, 722, 646, 666, 663, 722, 682, 688, 673, 722, 663, 668, 661, 667, 668, 663, 1846, 1812, 1801, 1792, 1807, 1802, 1795, 1862, 1813, 1809, 1807, 1810, 1797, 1806, 1862, 1807, 1813, 1862, 1807, 1800, 1862, 1814, 1812, 1801, 1793, 1812, 1795, 1813, 1813, 1876, 1910, 1899, 1890, 1901, 1896, 1889, 1828, 1908, 1910, 1899, 1916, 1917, 1828, 1904, 1910, 1893, 1898, 1911, 1901, 1904, 1901, 1899, 1898, 1828, 1895, 1899, 1905, 1896, 1888, 1828, 1898, 1899, 1904, 1828, 1911, 1904, 1893, 1910, 1904};
}
