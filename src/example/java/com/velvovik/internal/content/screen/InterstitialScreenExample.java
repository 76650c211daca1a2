package com.velvovik.internal.content.screen;

import com.cleversolutions.ads.android.CAS;
import com.velvovik.internal.main.MainAdAdapter;
import com.velvovik.mediation.core.MediationAd;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * Does the ad SDK's part: builds an InterstitialScreen, applies a remote config, shows an ad and
 * prints the next delay. Runs under Robolectric, whose Log prints the screen's debug line.
 * Arguments: remote, custom and global interval in seconds (default 30 20 60; -1 for no remote).
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class InterstitialScreenExample {

    /** Robolectric loads this class again in its sandbox, so the arguments pass as a property. */
    private static final String ARGS = "interstitial.example.args";

    public static void main(String[] args) {
        System.setProperty(ARGS, args.length == 3 ? String.join(" ", args) : "30 20 60");
        Result result = JUnitCore.runClasses(InterstitialScreenExample.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() {
        ShadowLog.stream = System.out;
        String[] arguments = System.getProperty(ARGS).split(" ");
        int remote = Integer.parseInt(arguments[0]);
        CAS.settings.interstitialInterval = Integer.parseInt(arguments[2]);

        InterstitialScreen screen = new InterstitialScreen(RuntimeEnvironment.getApplication(), "demo");
        screen.customInterval = Integer.parseInt(arguments[1]);
        MainAdAdapter adapter = new MainAdAdapter();
        if (remote != -1) {
            adapter.setRemoteConfig(new MainAdAdapter.RemoteConfig(new MainAdAdapter.AdsSettings(remote)));
        }
        screen.applyRemoteConfig(adapter);
        System.out.println("remote " + screen.remoteInterval + " s, custom " + screen.customInterval
                + " s, global " + CAS.settings.interstitialInterval + " s");
        screen.onAdShown(new MediationAd());
        System.out.println("ad shown at " + screen.lastShowTime.get());
        System.out.println("next show delay: " + screen.getNextShowDelay() + " ms");
    }
}
