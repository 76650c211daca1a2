/*
 * Tests how InterstitialScreen chooses the interval behind getNextShowDelay: a remote interval
 * from MainAdAdapter first, then customInterval, then the global
 * CAS.settings.interstitialInterval. Each test records a show with onAdShown. It then checks the
 * remaining delay, counted from lastShowTime, in milliseconds. CAS.settings is a static shared
 * across the process, so resetGlobal sets it back to 0 after every test so one value does not leak
 * into the next.
 */
package com.velvovik.internal.content.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cleversolutions.ads.android.CAS;
import com.velvovik.internal.main.MainAdAdapter;
import com.velvovik.internal.services.ConfigService;
import com.velvovik.mediation.core.MediationAd;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class InterstitialScreenTest {

    private final InterstitialScreen screen =
            new InterstitialScreen(RuntimeEnvironment.getApplication(), "cas-id");
    private final int minDelay = ConfigService.INSTANCE.getMinDelay();

    @After
    public void resetGlobal() {
        CAS.settings.interstitialInterval = 0;
    }

    private void applyRemote(int interval) {
        MainAdAdapter adapter = new MainAdAdapter();
        // The interval is given in seconds, so 30 is expected back as about 30_000 ms.
        adapter.setRemoteConfig(new MainAdAdapter.RemoteConfig(new MainAdAdapter.AdsSettings(interval)));
        screen.applyRemoteConfig(adapter);
    }

    private void assertDelayNear(long expected) {
        long delay = screen.getNextShowDelay();
        // Some time passes between the show and this check, so the delay may fall up to 500 ms
        // short of the expected value but never above it.
        assertTrue("delay " + delay, delay <= expected && delay > expected - 500);
    }

    @Test
    public void remoteIntervalCountsFromTheLastShow() {
        applyRemote(30);
        screen.onAdShown(new MediationAd());
        assertDelayNear(30_000);
        // Moving the last show 10 s into the past leaves 20 s of the 30.
        screen.lastShowTime.set(System.currentTimeMillis() - 10_000);
        assertDelayNear(20_000);
        // With only 2 s of 30 left, the delay is expected to be exactly minDelay.
        screen.lastShowTime.set(System.currentTimeMillis() - 28_000);
        assertEquals(minDelay, screen.getNextShowDelay());
    }

    @Test
    public void customThenGlobalIntervalApplyWithoutRemote() {
        screen.applyRemoteConfig(new MainAdAdapter());
        // An adapter with no remote config leaves remoteInterval at -1, so the other intervals
        // apply.
        assertEquals(-1, screen.remoteInterval);
        CAS.settings.interstitialInterval = 40;
        screen.customInterval = 20;
        screen.onAdShown(new MediationAd());
        // The custom 20 s wins over the global 40 s. Setting custom to -1 falls back to the global
        // value.
        assertDelayNear(20_000);
        screen.customInterval = -1;
        assertDelayNear(40_000);
    }

    @Test
    public void remoteZeroLeavesOnlyTheDefaultDelay() {
        screen.customInterval = 20;
        CAS.settings.interstitialInterval = 40;
        // A remote interval of 0 overrides both the custom 20 and the global 40, leaving only
        // minDelay.
        applyRemote(0);
        screen.onAdShown(new MediationAd());
        assertEquals(minDelay, screen.getNextShowDelay());
    }
}
