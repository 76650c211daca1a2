/*
 * Stand-in for the entry of the CAS ad SDK (an ad service the registries here do not serve):
 * only its global settings, of which InterstitialScreen reads the interstitial interval.
 */
package com.cleversolutions.ads.android;

public final class CAS {

    public static final Settings settings = new Settings();

    private CAS() {
    }

    public static final class Settings {
        /** Shortest time between two interstitial shows, in seconds; 0 means none. */
        public volatile int interstitialInterval;
    }
}
