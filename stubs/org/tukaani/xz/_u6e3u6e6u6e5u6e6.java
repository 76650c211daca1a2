/*
 * Stand-in for the control-flow key of the state loops in WebView: the case labels there are the
 * String.hashCode() of each state string, so the key is that hash. It is not part of the XZ
 * library and decodes nothing.
 */
package org.tukaani.xz;

public final class _u6e3u6e6u6e5u6e6 {

    private _u6e3u6e6u6e5u6e6() {
    }

    public static int _ۤۤۥ۠(String state) {
        return state.hashCode();
    }
}
