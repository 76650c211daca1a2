package com.velvovik.mediation.core

/** An ad loaded through a mediation network, handed to the screen that shows it. */
class MediationAd
