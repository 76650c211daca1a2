package com.velvovik.internal.content.screen

import android.content.Context
import com.velvovik.internal.main.MainAdAdapter
import com.velvovik.mediation.core.MediationAd
import com.velvovik.sdk.AdFormat
import java.util.concurrent.atomic.AtomicLong

/** Base of the full-screen ads of one format and CAS id. */
internal abstract class AdScreen(
    val context: Context,
    val casId: String,
    val format: AdFormat
) {

    /** When an ad was last shown, in ms since the epoch; 0 before the first show. */
    @JvmField
    val lastShowTime = AtomicLong(0L)

    open fun applyRemoteConfig(mainAdapter: MainAdAdapter) {
    }

    open fun onAdShown(ad: MediationAd) {
    }

    /** Time to wait before the next ad may be shown, in ms. */
    abstract fun getNextShowDelay(): Int
}
