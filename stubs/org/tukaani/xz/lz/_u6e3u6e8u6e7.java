/*
 * Stand-in for a hidden-string decoder that the first commit lacks. It decodes nothing: it returns
 * a placeholder as long as the hidden text, whatever the table and key.
 */
package org.tukaani.xz.lz;

public final class _u6e3u6e8u6e7 {

    private _u6e3u6e8u6e7() {
    }

    public static String _ۣ۟ۡۥۣ(short[] table, int offset, int length, int key) {
        return "x".repeat(length);
    }
}
