/*
 * Lists the ad formats an AdScreen can be tagged with. Interstitial is the only one.
 */
package com.velvovik.sdk

enum class AdFormat {
    INTERSTITIAL
}
