/*
 * Stand-in for a hidden-string decoder that the first commit lacks. It decodes nothing: it returns
 * a placeholder as long as the hidden text, whatever the table and key.
 */
package kotlin;

public final class _u6e2u6dfu6e4u6e1 {

    private _u6e2u6dfu6e4u6e1() {
    }

    public static String _ۧۦ۠ۤ(short[] table, int offset, int length, int key) {
        return "x".repeat(length);
    }
}
