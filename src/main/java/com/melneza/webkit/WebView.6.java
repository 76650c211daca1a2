package com.melneza.webkit;

import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;
import com.melneza.webkit.internal.BackendResolver;
import com.melneza.webkit.internal.EngineBackend;
import com.melneza.webkit.internal.EngineRouter;
import com.melneza.webkit.internal.UrlNormalizer;
import com.melneza.webkit.internal.ViewBinding;
import com.melneza.webkit.internal.ViewDelegate;
import java.util.Map;

import org.tukaani.xz._u6e3u6e6u6e5u6e6;
import org.tukaani.xz.rangecoder._u6dfu6e6u6e1u6e5u6e7;

/**
 * A FrameLayout facade. Most view calls go to the ViewDelegate's view when a delegate is set, and
 * to the framework when the field is null. Each override reads viewDelegate once at entry and then
 * branches on that value.
 */
public class WebView extends FrameLayout {
    private final Map<String, Object> javascriptInterfaces;
    private final EngineRouter session;
    private final ViewBinding binding;
    private ViewDelegate viewDelegate;
    private EngineBackend backend;
    private DownloadListener downloadListener;
    private Integer initialScaleInPercent;
    private BrowserControlsLayout browserControlsOwner;
    /**
     * While this is true, the focus setters skip the delegate and apply the value to this view
     * through the framework.
     */
    private boolean synchronizingViewFlags;

    // Without a delegate the framework handles the click; otherwise it goes to the
    // delegate's view, and only while the binding is ready.
    @Override
    public boolean performLongClick() {
        // The delegate is read once here. A null value means the framework's own handling is used.
        ViewDelegate stateSelectorLocal = this.viewDelegate;
        int stateSelectorState = 1616;
        while (true) {
            stateSelectorState ^= 0x661;
            if (stateSelectorState != 14) {
                if (stateSelectorState != 49) {
                    if (stateSelectorState != 204) {
                        if (stateSelectorState != 239) {
                            continue;
                        }
                        boolean stateSelectorState3 = binding.isReady();
                        int stateSelectorState4 = 1740;
                        while (true) {
                            stateSelectorState4 ^= 0x6dd;
                            if (stateSelectorState4 != 17) {
                                if (stateSelectorState4 != 54) {
                                    if (stateSelectorState4 != 471) {
                                        if (stateSelectorState4 != 500) {
                                            continue;
                                        }
                                        // The delegate view's result is passed through. True is
                                        // returned only when the delegate view handled the long
                                        // click.
                                        boolean handled = this.viewDelegate.getView().performLongClick();
                                        int stateSelectorState5 = 1864;
                                        while (true) {
                                            stateSelectorState5 ^= 0x759;
                                            if (stateSelectorState5 != 17) {
                                                if (stateSelectorState5 == 47384) {
                                                    break;
                                                }
                                                if (stateSelectorState5 == 47417) {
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
                                    // This is reached when the binding is not ready, and also when
                                    // the delegate view did not handle the click. Both cases
                                    // report false.
                                    return false;
                                }
                            } else if (stateSelectorState3) {
                                stateSelectorState4 = 1833;
                                continue;
                            }
                            stateSelectorState4 = 1802;
                        }
                    }
                    // Only a null delegate reaches the framework's own long-click handling.
                    return super.performLongClick();
                }
                if (stateSelectorLocal == null) {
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
        // This is read once. The null case goes to the framework with the original coordinates,
        // unchanged.
        ViewDelegate stateSelectorLocal0 = this.viewDelegate;
        int stateSelectorState = 1616;
        while (true) {
            stateSelectorState ^= 0x661;
            if (stateSelectorState != 14) {
                if (stateSelectorState != 49) {
                    if (stateSelectorState != 204) {
                        if (stateSelectorState != 239) {
                            continue;
                        }
                        boolean stateSelectorState3 = binding.isReady();
                        int stateSelectorState4 = 1740;
                        while (true) {
                            stateSelectorState4 ^= 0x6dd;
                            if (stateSelectorState4 != 17) {
                                if (stateSelectorState4 != 54) {
                                    if (stateSelectorState4 != 471) {
                                        if (stateSelectorState4 != 500) {
                                            continue;
                                        }
                                        // With a delegate whose binding is not ready, the long
                                        // click reports false. It does not fall back to the
                                        // framework.
                                        return false;
                                    }
                                    View stateSelectorLocal = this.viewDelegate.getView();
                                    // The point is moved from this view's coordinates into the
                                    // child's. The facade's scroll is added and the child's
                                    // left/top offset is subtracted. For example, x = 10 with
                                    // scrollX = 100 and a child left of 30 gives 10 + 100 - 30 =
                                    // 80.
                                    return stateSelectorLocal.performLongClick(x + getScrollX() - stateSelectorLocal.getLeft(),
                                            y + getScrollY() - stateSelectorLocal.getTop());
                                }
                            } else if (!stateSelectorState3) {
                                stateSelectorState4 = 1833;
                                continue;
                            }
                            stateSelectorState4 = 1802;
                        }
                    }
                    return super.performLongClick(x, y);
                }
                if (stateSelectorLocal0 == null) {
                    stateSelectorState = 1709;
                    continue;
                }
            }
            stateSelectorState = 1678;
        }
    }

    // Clears the owner only if it is the given layout.
    void releaseBrowserControls(BrowserControlsLayout layout) {
        // This checks through XbsRuntime.assertMainThread, not checkThread.
        XbsRuntime.assertMainThread();
        BrowserControlsLayout stateSelectorLocal1 = this.browserControlsOwner;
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
                // Ownership is compared by reference. A layout that has already lost ownership to
                // another layout cannot clear the newer owner.
                if (stateSelectorLocal1 == layout) {
                    stateSelectorState = 1709;
                    continue;
                }
            }
            stateSelectorState = 1678;
        }
    }

    /**
     * Reload runs checkThread, calls reload on the backend, and invalidates the binding's state.
     * The binding and backend are read from the fields inside this call.
     */
    public void reload() {
        ViewBinding stateSelectorLocal0 = null;
        String stateKey = "\u06e1\u06e3\u06e2";
        EngineBackend stateSelectorLocal1 = null;
        while (true) {
            switch (_u6e3u6e6u6e5u6e6._ۤۤۥ۠(stateKey)) {
                case 1747742:
                    return;
                case 1748736:
                    // The thread check is one of this method's steps, so a call from the wrong
                    // thread goes through checkThread like the other public entry points.
                    checkThread();
                    stateKey = "\u06e4\u06e4";
                    continue;
                case 1749701:
                    stateSelectorLocal0.invalidateState();
                    stateKey = "\u06e5\u06e2\u06e8";
                    continue;
                case 1752555:
                    stateSelectorLocal1 = this.backend;
                    stateKey = "\u06e8\u06e7\u06e2";
                    continue;
                case 1755587:
                    stateSelectorLocal1.reload();
                    stateKey = "\u06e0\u06e2\u06e0";
                    continue;
                default:
                    stateSelectorLocal0 = binding;
                    stateKey = "\u06e2\u06e3\u06e6";
                    continue;
            }
        }
    }

    /**
     * The name is removed both from the local javascriptInterfaces map and from the backend, so
     * the two registries drop it together.
     */
    public void removeJavascriptInterface(String name) {
        Map<String, Object> stateSelectorLocal0 = null;
        String stateKey = "\u06e4\u06e6\u06e2";
        EngineBackend stateSelectorLocal1 = null;
        while (true) {
            switch (_u6e3u6e6u6e5u6e6._ۤۤۥ۠(stateKey)) {
                case 1749637:
                    stateSelectorLocal1 = this.backend;
                    stateKey = "\u06e7\u06e6\u06e2";
                    continue;
                case 1751712:
                    checkThread();
                    stateKey = "\u06e2\u06e1\u06e4";
                    continue;
                case 1752516:
                    // Removing a name that was never added is a no-op on the map.
                    stateSelectorLocal0.remove(name);
                    stateKey = "\u06e6\u06e8\u06e4";
                    continue;
                case 1753698:
                    return;
                case 1754595:
                    stateSelectorLocal1.removeJavascriptInterface(name);
                    stateKey = "\u06e4\u06e7\u06e2";
                    continue;
                default:
                    stateSelectorLocal0 = javascriptInterfaces;
                    stateKey = "\u06e5\u06e1\u06e0";
                    continue;
            }
        }
    }

    // Focus requests go to the delegate's view while the binding is ready.
    @Override
    public boolean requestFocus(int direction, Rect prev) {
        // This is read once. A null delegate means this view takes focus through the framework.
        ViewDelegate stateSelectorLocal0 = this.viewDelegate;
        int stateSelectorState = 1616;
        while (true) {
            stateSelectorState ^= 0x661;
            if (stateSelectorState != 14) {
                if (stateSelectorState != 49) {
                    if (stateSelectorState != 204) {
                        if (stateSelectorState != 239) {
                            continue;
                        }
                        boolean stateSelectorState3 = binding.isReady();
                        int stateSelectorState4 = 1740;
                        while (true) {
                            stateSelectorState4 ^= 0x6dd;
                            if (stateSelectorState4 != 17) {
                                if (stateSelectorState4 != 54) {
                                    if (stateSelectorState4 != 471) {
                                        if (stateSelectorState4 != 500) {
                                            continue;
                                        }
                                        // With a delegate whose binding is not ready, focus is
                                        // refused outright. The request does not go to the
                                        // framework.
                                        return false;
                                    }
                                    // The thread check runs only on the delegated path. The
                                    // framework path and the refusal above skip it.
                                    checkThread();
                                    return this.viewDelegate.getView().requestFocus(direction, prev);
                                }
                            } else if (!stateSelectorState3) {
                                stateSelectorState4 = 1833;
                                continue;
                            }
                            stateSelectorState4 = 1802;
                        }
                    }
                    return super.requestFocus(direction, prev);
                }
                if (stateSelectorLocal0 == null) {
                    stateSelectorState = 1709;
                    continue;
                }
            }
            stateSelectorState = 1678;
        }
    }

    /**
     * This checks the thread and passes straight to the backend. There is no delegate branch, and
     * it does not touch the binding.
     */
    public void resumeTimers() {
        checkThread();
        backend.resumeTimers();
    }

    // Only contract version 1 of the backend supports revoking background permissions.
    public void revokeBackgroundPermissions(String origin) {
        // The thread check and origin normalization both run before the contract version is read.
        // They apply even when the call then throws.
        checkThread();
        String stateSelectorLocal0 = UrlNormalizer.normalize(origin);
        int stateSelectorLocal = backend.getBackgroundTasksContractVersion();
        int stateSelectorState = 1616;
        while (true) {
            stateSelectorState ^= 0x661;
            if (stateSelectorState != 14) {
                if (stateSelectorState != 49) {
                    if (stateSelectorState != 204) {
                        // Every contract version other than 1 ends here, including 0 and anything
                        // higher.
                        if (stateSelectorState == 239) {
                            throw new UnsupportedOperationException(_u6dfu6e6u6e1u6e5u6e7._۟ۥۥۤۡ(encodedStrings, 387, 62,
                                    1706));
                        }
                        continue;
                    }
                    // The revoke goes to the backend with the normalized origin, not the raw
                    // argument.
                    backend.revokeBackgroundPermissions(stateSelectorLocal0);
                    // The binding is invalidated only after the backend call returns. A throwing
                    // revoke leaves it untouched.
                    binding.invalidateState();
                    return;
                }
                if (stateSelectorLocal == 1) {
                    stateSelectorState = 1709;
                    continue;
                }
            }
            stateSelectorState = 1678;
        }
    }

    @Override
    public void scrollBy(int x, int y) {
        // The delegate is read once. If it is null, the framework scrolls this view instead.
        ViewDelegate stateSelectorLocal0 = this.viewDelegate;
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
                        // Only the delegate's view scrolls. The facade's own scroll position is
                        // left as it was.
                        this.viewDelegate.getView().scrollBy(x, y);
                        // This runs after the delegate view has moved, so it always follows the
                        // scroll just applied.
                        this.viewDelegate.syncScrollPosition();
                        return;
                    }
                    super.scrollBy(x, y);
                    return;
                }
                if (stateSelectorLocal0 == null) {
                    stateSelectorState = 1709;
                    continue;
                }
            }
            stateSelectorState = 1678;
        }
    }

    @Override
    public void scrollTo(int x, int y) {
        ViewDelegate stateSelectorLocal0 = this.viewDelegate;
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
                        // As with scrollBy, only the delegate's view moves, and syncScrollPosition
                        // follows the move.
                        this.viewDelegate.getView().scrollTo(x, y);
                        this.viewDelegate.syncScrollPosition();
                        return;
                    }
                    // Without a delegate, the facade itself scrolls.
                    super.scrollTo(x, y);
                    return;
                }
                if (stateSelectorLocal0 == null) {
                    stateSelectorState = 1709;
                    continue;
                }
            }
            stateSelectorState = 1678;
        }
    }

    // With a delegate present, scroll events (type 4096) are dropped.
    @Override
    public void sendAccessibilityEventUnchecked(AccessibilityEvent event) {
        ViewDelegate stateSelectorLocal1 = this.viewDelegate;
        int stateSelectorState = 1616;
        while (true) {
            stateSelectorState ^= 0x661;
            if (stateSelectorState != 14) {
                if (stateSelectorState != 49) {
                    if (stateSelectorState == 204) {
                        // Only events of type 4096 (TYPE_VIEW_SCROLLED) are suppressed. Every
                        // other type still goes to the framework.
                        int eventType = event.getEventType();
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
                            } else if (eventType == 4096) {
                                stateSelectorState4 = 1833;
                                continue;
                            }
                            stateSelectorState4 = 1802;
                        }
                    } else if (stateSelectorState != 239) {
                        continue;
                    }
                    // This is reached with no delegate, or for any non-scroll event when a
                    // delegate exists.
                    super.sendAccessibilityEventUnchecked(event);
                    return;
                }
                if (stateSelectorLocal1 != null) {
                    stateSelectorState = 1709;
                    continue;
                }
            }
            stateSelectorState = 1678;
        }
    }

    /**
     * This is package-private. It checks the calling thread before handing out the session.
     */
    EngineRouter sessionForCookieManager() {
        checkThread();
        return session;
    }

    @Override
    public void setBackgroundColor(int color) {
        ViewDelegate stateSelectorLocal0 = this.viewDelegate;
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
                        // The color goes to the delegate alone. This view's own background is not
                        // changed while a delegate is present.
                        this.viewDelegate.setBackgroundColor(color);
                        return;
                    }
                    // Without a delegate, the framework sets this view's background.
                    super.setBackgroundColor(color);
                    return;
                }
                if (stateSelectorLocal0 == null) {
                    stateSelectorState = 1709;
                    continue;
                }
            }
            stateSelectorState = 1678;
        }
    }

    /**
     * The listener is kept in downloadListener and is also handed to the backend. A null listener
     * is stored and passed on unchanged.
     */
    public void setDownloadListener(DownloadListener listener) {
        EngineBackend stateSelectorLocal0 = null;
        String stateKey = "\u06e0\u06e8\u06e0";
        while (true) {
            switch (_u6e3u6e6u6e5u6e6._ۤۤۥ۠(stateKey)) {
                case 56351:
                    stateSelectorLocal0 = this.backend;
                    stateKey = "\u06e0\u06e3\u06e8";
                    continue;
                case 1747781:
                    stateSelectorLocal0.setDownloadListener(listener);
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
        // The delegate is read once at entry and decides the path for the whole call.
        ViewDelegate stateSelectorLocal0 = this.viewDelegate;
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
                                    // beginFlagUpdate sits outside the try, so endFlagUpdate runs
                                    // only if it returned normally. Once it has, the finally
                                    // always closes the update, even when setFocusable or
                                    // syncFacadeFocusFlags throws.
                                    this.viewDelegate.beginFlagUpdate();
                                    try {
                                        this.viewDelegate.setFocusable(focusable);
                                        // This runs while the delegate's flag update is still
                                        // open, after the delegate has taken the new value.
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
                    // This branch is taken when there is no delegate, or when
                    // synchronizingViewFlags is set. In the second case the delegate exists but is
                    // bypassed.
                    int stateSelectorLocal3 = Build.VERSION.SDK_INT;
                    int stateSelectorState2 = 48767;
                    while (true) {
                        stateSelectorState2 ^= 0xbe90;
                        if (stateSelectorState2 != 14) {
                            if (stateSelectorState2 == 45) {
                                int stateSelectorState3 = 49666;
                                while (true) {
                                    stateSelectorState3 ^= 0xc213;
                                    if (stateSelectorState3 != 17) {
                                        if (stateSelectorState3 != 50) {
                                            boolean stateSelectorBoolean;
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
                                                stateSelectorBoolean = true;
                                            } else {
                                                if (stateSelectorState3 != 83) {
                                                    continue;
                                                }
                                                stateSelectorBoolean = false;
                                            }
                                            // View.setFocusable(int) exists only from API 26, so
                                            // older releases get a boolean. Any nonzero value
                                            // becomes true: FOCUSABLE (1) and FOCUSABLE_AUTO (16)
                                            // both map to true, and 0 maps to false.
                                            super.setFocusable(stateSelectorBoolean);
                                            break;
                                        }
                                    } else if (focusable != 0) {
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
                            if (stateSelectorLocal3 >= 26) {
                                stateSelectorState2 = 48860;
                                continue;
                            }
                        }
                        stateSelectorState2 = 48829;
                    }
                }
                if (stateSelectorLocal0 != null) {
                    stateSelectorState = 1709;
                    continue;
                }
            }
            stateSelectorState = 1678;
        }
    }

    @Override
    public void setFocusable(boolean focusable) {
        // This is the same entry check as the int overload. The delegate path applies only when a
        // delegate exists and flag synchronization is off.
        ViewDelegate stateSelectorLocal0 = this.viewDelegate;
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
                                    setFocusable(focusable ? 1 : 0);
                                    // A delegated boolean call becomes 1 or 0 and goes through the
                                    // int overload. That keeps one delegated path, with its
                                    // begin/endFlagUpdate bracket, for both overloads.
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
                    // This branch is taken when there is no delegate or during flag
                    // synchronization. On API 26 and later the framework's boolean setter calls
                    // setFocusable(int), which lands in the override above. That override sees the
                    // same conditions and also stays with the framework, so the call never loops
                    // back into the delegate.
                    super.setFocusable(focusable);
                    return;
                }
                if (stateSelectorLocal0 != null) {
                    stateSelectorState = 1709;
                    continue;
                }
            }
            stateSelectorState = 1678;
        }
    }

    @Override
    public void setFocusableInTouchMode(boolean focusableInTouchMode) {
        ViewDelegate stateSelectorLocal0 = this.viewDelegate;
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
                                    // This uses the same bracket as setFocusable(int).
                                    // endFlagUpdate runs even if the setter or
                                    // syncFacadeFocusFlags throws.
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
                    // This runs with no delegate, or while synchronizingViewFlags is set. In both
                    // cases only this view's own flag changes.
                    super.setFocusableInTouchMode(focusableInTouchMode);
                    return;
                }
                if (stateSelectorLocal0 != null) {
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
        // The delegate is updated before the framework, so both end up holding the same value.
        ViewDelegate stateSelectorLocal0 = this.viewDelegate;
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
                        // The thread check happens only when a delegate exists. The framework
                        // setter below runs in both cases, so this view's flag always matches the
                        // value.
                        this.viewDelegate.setHapticFeedbackEnabled(hapticFeedbackEnabled);
                    }
                    super.setHapticFeedbackEnabled(hapticFeedbackEnabled);
                    return;
                }
                if (stateSelectorLocal0 != null) {
                    stateSelectorState = 1709;
                    continue;
                }
            }
            stateSelectorState = 1678;
        }
    }

    @Override
    public void setHorizontalScrollBarEnabled(boolean horizontalScrollBarEnabled) {
        ViewDelegate stateSelectorLocal0 = this.viewDelegate;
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
                        // Only the delegate is updated here. This view's own horizontal scrollbar
                        // flag keeps its previous value while a delegate is present.
                        this.viewDelegate.setHorizontalScrollBarEnabled(horizontalScrollBarEnabled);
                        return;
                    }
                    // Without a delegate, the framework flag is set directly.
                    super.setHorizontalScrollBarEnabled(horizontalScrollBarEnabled);
                    return;
                }
                if (stateSelectorLocal0 == null) {
                    stateSelectorState = 1709;
                    continue;
                }
            }
            stateSelectorState = 1678;
        }
    }

    /**
     * The scale is stored in initialScaleInPercent, boxed as an Integer, and is also applied right
     * away.
     */
    public void setInitialScale(int scaleInPercent) {
        EngineBackend stateSelectorLocal0 = null;
        Integer stateSelectorLocal1 = null;
        String stateKey = "\u06e3\u06e3\u06e3";
        EngineBackend stateSelectorLocal2 = null;
        while (true) {
            switch (_u6e3u6e6u6e5u6e6._ۤۤۥ۠(stateKey)) {
                case 56537:
                    // The scale is applied to the backend returned by BackendResolver.resolve for
                    // the current backend field, not to that field directly.
                    stateSelectorLocal2 = BackendResolver.resolve(stateSelectorLocal0);
                    stateKey = "\u06e4\u06e7\u06e2";
                    continue;
                case 1748672:
                    return;
                case 1750659:
                    checkThread();
                    stateKey = "\u06e7\u06e7\u06e1";
                    continue;
                case 1752678:
                    // This boxes the primitive argument, so the stored value is never null after
                    // this method runs.
                    stateSelectorLocal1 = scaleInPercent;
                    stateKey = "\u06e7\u06e1\u06e6";
                    continue;
                case 1754444:
                    initialScaleInPercent = stateSelectorLocal1;
                    stateKey = "\u06e1\u06e1\u06e0";
                    continue;
                case 1754625:
                    stateSelectorLocal0 = this.backend;
                    stateKey = "\u06e7\u06e0";
                    continue;
                default:
                    stateSelectorLocal2.setInitialScale(scaleInPercent);
                    stateKey = "\u06e5\u06e6\u06e7";
                    continue;
            }
        }
    }
}
