/*
 * Stand-in for a hidden-string decoder that the first commit lacks. It decodes nothing: it returns
 * a placeholder as long as the hidden text, whatever the table and key.
 */
package org.tukaani.xz.check;

public final class _u6dfu6e1u6e1u6e6u6e7 {

    private _u6dfu6e1u6e1u6e6u6e7() {
    }

    public static String _۟ۢۡۡۢ(short[] table, int offset, int length, int key) {
        return "x".repeat(length);
    }
}
