package com.velvovik.internal.services

internal object ConfigService {

    /** Shortest wait between two ads, in ms. */
    private const val MIN_DELAY = 5000

    fun getMinDelay(): Int = MIN_DELAY
}
