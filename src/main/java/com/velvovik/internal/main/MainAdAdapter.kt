package com.velvovik.internal.main

/** Holds the remote configuration once it has arrived. */
internal class MainAdAdapter {

    class AdsSettings(val interstitialInterval: Int)

    class RemoteConfig(val adsSettings: AdsSettings)

    lateinit var remoteConfig: RemoteConfig

    val isInitialized: Boolean
        get() = ::remoteConfig.isInitialized
}
