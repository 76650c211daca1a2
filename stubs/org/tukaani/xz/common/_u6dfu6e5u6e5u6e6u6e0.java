/*
 * Stand-in for a hidden-string decoder that the first commit lacks. It decodes nothing: it returns
 * a placeholder as long as the hidden text, whatever the table and key.
 */
package org.tukaani.xz.common;

public final class _u6dfu6e5u6e5u6e6u6e0 {

    private _u6dfu6e5u6e5u6e6u6e0() {
    }

    public static String _ۣۥۥ۟(short[] table, int offset, int length, int key) {
        return "x".repeat(length);
    }
}
