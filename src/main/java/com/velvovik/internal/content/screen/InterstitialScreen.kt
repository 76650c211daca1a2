/*
 * Spaces out interstitial shows. The show time that onAdShown records feeds getNextShowDelay,
 * which takes its interval in seconds from remote config, then customInterval, then the CAS global
 * settings.
 */
package com.velvovik.internal.content.screen

import android.content.Context
import android.util.Log
import com.velvovik.internal.main.MainAdAdapter
import com.velvovik.internal.services.ConfigService
import com.velvovik.mediation.debug
import com.velvovik.mediation.core.MediationAd
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.android.CAS

internal class InterstitialScreen(
    context: Context,
    casId: String
) : AdScreen(context, casId, AdFormat.INTERSTITIAL) {

    /**
     * -1 means unset. It is written only when the main adapter is initialized, and any value from
     * 0 up overrides customInterval.
     */
    @JvmField
    var remoteInterval = -1
    @JvmField
    var customInterval = -1

    override fun applyRemoteConfig(mainAdapter: MainAdAdapter) {
        super.applyRemoteConfig(mainAdapter)
        if (mainAdapter.isInitialized) {
            remoteInterval = mainAdapter.remoteConfig.adsSettings.interstitialInterval
            if (remoteInterval > 0) {
                debug(
                    this,
                    "Min interval locked to $remoteInterval by remote configuration",
                    Log.DEBUG
                )
            }
        }
    }

    override fun onAdShown(ad: MediationAd) {
        lastShowTime.set(System.currentTimeMillis())
        super.onAdShown(ad)
    }

    /**
     * A remote interval of 0 still wins and yields only the minimum delay.
     */
    override fun getNextShowDelay(): Int {
        val defaultDelay = ConfigService.getMinDelay()
        // Remote interval takes precedence, then the custom one, then the global setting
        val interval = when {
            remoteInterval > -1 -> remoteInterval
            customInterval != -1 -> customInterval
            else -> CAS.settings.interstitialInterval
        }
        if (interval > 0) {
            // With an interval of 30 seconds and the last show 10000 ms ago, delay is 20000 ms,
            // raised to the minimum if lower.
            val delay = interval * 1000L + lastShowTime.get() - System.currentTimeMillis()
            if (delay > 0L) return delay.toInt().coerceAtLeast(defaultDelay)
        }
        // Also returned when the interval is not positive or has already elapsed.
        return defaultDelay
    }
}
