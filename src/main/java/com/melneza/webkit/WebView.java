package com.melneza.webkit;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import com.melneza.webkit.internal.EngineBackend;
import com.melneza.webkit.internal.EngineRouter;
import com.melneza.webkit.internal.OverScrollHelper;
import com.melneza.webkit.internal.PopupWindowBridge;
import com.melneza.webkit.internal.SettingsCopier;
import com.melneza.webkit.internal.ViewBinding;
import com.melneza.webkit.internal.ViewDelegate;
import com.melneza.webkit.internal.ViewOffsetHelper;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin._u6e2u6dfu6e4u6e1;

public class WebView extends FrameLayout {

    /**
     * Renderer priorities rise from 0 to 2.
     */
    public static final int RENDERER_PRIORITY_WAIVED = 0;
    public static final int RENDERER_PRIORITY_BOUND = 1;
    public static final int RENDERER_PRIORITY_IMPORTANT = 2;

    private final EngineRouter session;
    private EngineBackend backend;
    private ViewDelegate viewDelegate;
    private ViewOffsetHelper scrollMirror;
    private final ViewBinding binding;
    private final PopupWindowBridge.Access popupAccess;
    /**
     * A LinkedHashMap keeps interfaces in the order they were added.
     */
    private final Map<String, Object> javascriptInterfaces = new LinkedHashMap<>();
    private final WebSettings settings;

    private boolean replacingBackend;
    private boolean rendererPriorityWaivedWhenNotVisible;
    private Integer rendererRequestedPriority;
    private boolean synchronizingViewFlags;
    private boolean drawingFacadeDecorations;
    private boolean dispatchingTouch;
    private Integer initialScaleInPercent;
    private WebViewClient webViewClient;
    private WebChromeClient chromeClient;
    private DownloadListener downloadListener;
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
        // Public constructors always create a non-private view. Only the private constructors take
        // a profile id and a private flag.
        this(context, attrs, defStyleAttr, defStyleRes, _u6e2u6dfu6e4u6e1._ۧۦ۠ۤ(encodedStrings, 0, 7, 2518), false);
    }

    private WebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes, String profileId, boolean private_) {
        this(context, attrs, defStyleAttr, defStyleRes, profileId, private_, null);
    }

    private WebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes, String profileId, boolean private_, EngineRouter popupSession) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // The anonymous class reads binding and backend only when called, so building it before
        // those fields are assigned is safe. Every call must come from the view's thread.
        this.popupAccess = new PopupWindowBridge.Access() {
            @Override
            public EngineBackend backend() {
                checkThread();
                return backend;
            }

            @Override
            public void claim() {
                checkThread();
                // The claim is always begun and then finished, in that order, with nothing in
                // between.
                binding.beginClaim();
                binding.finishClaim();
            }
        };
        // The main-thread check runs before any engine binding is created.
        XbsRuntime.assertMainThread();
        // The binding has to exist before the delegate's acceptsCallbacks can be asked anything.
        binding = new ViewBinding(private_);
        // A popup joins the given router and passes false. A standalone view passes false only
        // when it is private.
        EngineRouter.EngineHandle handle = popupSession != null
            ? XbsRuntime.createBinding(popupSession, this, profileId, false)
            : XbsRuntime.createBinding(this, profileId, !private_);
        this.session = handle.router;
        this.backend = handle.backend;
        this.scrollMirror = new ViewOffsetHelper(this::commitBackendScroll);
        this.viewDelegate = new ViewDelegate(this, new ViewDelegate.Callbacks() {
            @Override
            public boolean acceptsCallbacks() {
                // Engine callbacks are ignored while the binding is inactive or while the backend
                // is being replaced.
                return binding.isActive() && !replacingBackend;
            }

            @Override
            public boolean touchEvent(MotionEvent event) {
                return backend.onViewTouchEvent(event);
            }

            @Override
            public void scrollChanged(int l, int t) {
                scrollMirror.syncScroll(l, t);
            }
        });
        // If attaching or applying attributes throws, the new backend is destroyed so the engine
        // is not left running. Any error from that cleanup is attached as suppressed, so the first
        // error is the one rethrown.
        try {
            viewDelegate.attachBackend(backend);

            applyInitialViewAttributes(attrs, defStyleAttr, defStyleRes);
            syncFacadeFocusFlags();
            // Only whether overScrollMode was set is read here. The array is recycled even if
            // hasValue throws.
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
                // This calls the FrameLayout setter directly, skipping any override in this class.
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
        // Settings are reached through a supplier on each use, and requireLive guards every
        // access.
        settings = new SettingsCopier(this::backendSettings, binding::requireLive);
        // The engine view fills the whole facade.
        addView(backend.getView(), new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The mirror starts from the facade's current scroll offsets. This runs after the engine
        // view has been added.
        scrollMirror.attach(backend.getView(), getScrollX(), getScrollY());
        viewDelegate.finishSetup();
        // Registration comes last, so popup handling only ever sees a fully built view.
        PopupWindowBridge.register(this, this.popupAccess);
    }

    private void applyInitialOverScrollMode(EngineBackend backend) {
        // The facade's current over-scroll mode is pushed to the engine view, adjusted for the
        // engine type.
        EngineInfo info = session.info;
        OverScrollHelper.applyOverScrollMode(backend.getView(), info.getEngineType(), getOverScrollMode(), false);
    }

    // Encoded string table.
    private static final short[] encodedStrings = {2450, 2483, 2480, 2487, 2467, 2490, 2466, 1249, 1278, 1259, 1248, 1259, 1276, 3222, 3252, 3241, 3232, 3247, 3242, 3235, 3302, 3254, 3252, 3241, 3262, 3263, 3302, 3250, 3252, 3239, 3240, 3253, 3247, 3250, 3247, 3241, 3240, 3302, 3246, 3239, 3253, 3302, 3240, 3241, 3250, 3302, 3237, 3241, 3243, 3254, 3242, 3235, 3250, 3235, 3234, 2010, 2024, 2020, 2028, 1956, 2041, 2043, 2022, 2031, 2016, 2021, 2028, 1961, 2022, 2041, 2028, 2043, 2024, 2045, 2016, 2022, 2023, 1970, 1961, 2023, 2022, 1961, 2041, 2024, 2030, 2028, 1961, 2043, 2028, 2026, 2022, 2023, 2042, 2045, 2043, 2044, 2026, 2045, 2016, 2022, 2023, 2205, 2223, 2216, 2204, 2211, 2223, 2237, 2282, 2237, 2219, 2233, 2282, 2222, 2223, 2233, 2238, 2232, 2213, 2227, 2223, 2222, 2282, 2216, 2223, 2220, 2213, 2232, 2223, 2282, 2234, 2232, 2213, 2220, 2211, 2214, 2223, 2282, 2233, 2237, 2211, 2238, 2217, 2210, 1779, 1734, 1749, 1728, 1730, 1747, 1671, 1751, 1749, 1736, 1729, 1742, 1739, 1730, 1671, 1733, 1739, 1734, 1737, 1740, 1671, 1751, 1734, 1728, 1730, 1671, 1742, 1748, 1671, 1749, 1730, 1734, 1731, 1758, 1390, 1372, 1371, 1391, 1360, 1372, 1358, 1305, 1360, 1354, 1305, 1356, 1367, 1368, 1359, 1368, 1360, 1365, 1368, 1371, 1365, 1372, 1305, 1368, 1375, 1357, 1372, 1355, 1305, 1355, 1372, 1353, 1365, 1368, 1370, 1372, 1364, 1372, 1367, 1357, 1305, 1375, 1368, 1360, 1365, 1356, 1355, 1372, 1283, 1305, 1295, 1325, 1328, 1337, 1334, 1331, 1338, 1324, 1407, 1325, 1338, 1326, 1322, 1334, 1325, 1338, 1407, 1323, 1335, 1338, 1407, 1287, 1309, 1292, 1407, 1338, 1329, 1336, 1334, 1329, 1338, 863, 877, 874, 862, 865, 877, 895, 808, 865, 891, 808, 876, 877, 891, 892, 890, 871, 881, 877, 876, 1405, 1359, 1352, 1404, 1347, 1359, 1373, 1290, 1355, 1350, 1368, 1359, 1355, 1358, 1363, 1290, 1352, 1359, 1350, 1349, 1348, 1357, 1369, 1290, 1374, 1349, 1290, 1355, 1290, 1352, 1368, 1349, 1373, 1369, 1359, 1368, 1290, 1353, 1349, 1348, 1374, 1368, 1349, 1350, 1369, 1290, 1350, 1355, 1363, 1349, 1375, 1374, 3172, 3160, 3161, 3139, 3088, 3154, 3153, 3155, 3163, 3157, 3166, 3156, 3088, 3156, 3167, 3157, 3139, 3088, 3166, 3167, 3140, 3088, 3139, 3141, 3136, 3136, 3167, 3138, 3140, 3088, 3160, 3167, 3139, 3140, 3088, 3196, 3153, 3141, 3166, 3155, 3160, 3088, 3156, 3157, 3164, 3161, 3142, 3157, 3138, 3145, 614, 609, 639, 1430, 1425, 1423, 1790, 1730, 1731, 1753, 1674, 1736, 1739, 1737, 1729, 1743, 1732, 1742, 1674, 1742, 1733, 1743, 1753, 1674, 1732, 1733, 1758, 1674, 1753, 1759, 1754, 1754, 1733, 1752, 1758, 1674, 1736, 1739, 1737, 1729, 1741, 1752, 1733, 1759, 1732, 1742, 1674, 1754, 1743, 1752, 1735, 1731, 1753, 1753, 1731, 1733, 1732, 1674, 1752, 1743, 1756, 1733, 1737, 1739, 1758, 1731, 1733, 1732, 1098, 1096, 1093, 1093, 1099, 1096, 1098, 1090, 674, 640, 669, 660, 667, 670, 663, 641, 722, 640, 663, 643, 647, 667, 640, 663, 722, 646, 666, 663, 722, 682, 688, 673, 722, 663, 668, 661, 667, 668, 663, 1846, 1812, 1801, 1792, 1807, 1802, 1795, 1862, 1813, 1809, 1807, 1810, 1797, 1806, 1862, 1807, 1813, 1862, 1807, 1800, 1862, 1814, 1812, 1801, 1793, 1812, 1795, 1813, 1813, 1876, 1910, 1899, 1890, 1901, 1896, 1889, 1828, 1908, 1910, 1899, 1916, 1917, 1828, 1904, 1910, 1893, 1898, 1911, 1901, 1904, 1901, 1899, 1898, 1828, 1895, 1899, 1905, 1896, 1888, 1828, 1898, 1899, 1904, 1828, 1911, 1904, 1893, 1910, 1904};
}
