/*
 * Stand-in for a hidden-string decoder. It decodes nothing: it returns
 * a placeholder as long as the hidden text, whatever the table and key.
 */
package com.melneza.webkit.internal.delivery;

public final class DeliveryStrings {

    private DeliveryStrings() {
    }

    public static String decode(short[] table, int offset, int length, int key) {
        return "x".repeat(length);
    }
}
