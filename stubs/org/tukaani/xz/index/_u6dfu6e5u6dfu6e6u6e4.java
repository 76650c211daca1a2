/*
 * Stand-in for a hidden-string decoder that the first commit lacks. It decodes nothing: it returns
 * a placeholder as long as the hidden text, whatever the table and key.
 */
package org.tukaani.xz.index;

public final class _u6dfu6e5u6dfu6e6u6e4 {

    private _u6dfu6e5u6dfu6e6u6e4() {
    }

    public static String _۟ۤۥۣۧ(short[] table, int offset, int length, int key) {
        return "x".repeat(length);
    }
}
