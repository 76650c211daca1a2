package com.melneza.webkit.internal.chromium;

import android.content.Context;

/**
 * Process-wide state the kernel reads while it starts: the application context it runs under.
 * Set once; later calls keep the first context.
 */
final class ChromiumEnvironment {
    private static Context applicationContext;

    private ChromiumEnvironment() {
    }

    static synchronized void setUp(Context app) {
        if (applicationContext == null) {
            applicationContext = app.getApplicationContext();
        }
    }
}
