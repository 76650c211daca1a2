/*
 * Stand-in for a hidden-string decoder that the first commit lacks. It decodes nothing: it returns
 * a placeholder as long as the hidden text, whatever the table and key.
 */
package org.tukaani.xz;

public final class _u6e1u6e7u6e8u6e2 {

    private _u6e1u6e7u6e8u6e2() {
    }

    public static String _۟ۦۦۨۨ(short[] table, int offset, int length, int key) {
        return "x".repeat(length);
    }
}
