/*
 * Stand-in for a hidden-string decoder. It decodes nothing: it returns
 * a placeholder as long as the hidden text, whatever the table and key.
 */
package org.tukaani.xz.simple;

public final class SimpleStringsA {

    private SimpleStringsA() {
    }

    public static String decode(short[] table, int offset, int length, int key) {
        return "x".repeat(length);
    }
}
