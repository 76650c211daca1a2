/*
 * Builds a lookup table once, when the class loads, indexed by platform console-level ordinal. Its
 * nonzero codes let WebViewAdapters pick the matching library level.
 */
package com.melneza.webkit.internal.system;

import android.webkit.ConsoleMessage;

// Maps platform message levels to switch indices; levels missing at runtime are skipped.
class MessageLevelMap {
    /**
     * Sized from the platform enum at runtime, so any platform ordinal is a valid index;
     * unassigned slots stay 0, which the adapter's switch sends to LOG.
     */
    static final int[] levelCodes = new int[ConsoleMessage.MessageLevel.values().length];

    static {
        try {
            levelCodes[ConsoleMessage.MessageLevel.TIP.ordinal()] = 1;
        } catch (NoSuchFieldError ignore) {
        }
        try {
            levelCodes[ConsoleMessage.MessageLevel.WARNING.ordinal()] = 2;
        } catch (NoSuchFieldError ignore) {
        }
        try {
            levelCodes[ConsoleMessage.MessageLevel.ERROR.ordinal()] = 3;
        } catch (NoSuchFieldError ignore) {
        }
        try {
            levelCodes[ConsoleMessage.MessageLevel.DEBUG.ordinal()] = 4;
        } catch (NoSuchFieldError ignore) {
        }
        try {
            levelCodes[ConsoleMessage.MessageLevel.LOG.ordinal()] = 5;
        } catch (NoSuchFieldError ignore) {
        }
    }
}
