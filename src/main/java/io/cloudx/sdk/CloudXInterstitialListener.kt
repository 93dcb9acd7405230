package io.cloudx.sdk

/** Listener of a [CloudXInterstitialAd]. */
interface CloudXInterstitialListener : CloudXFullscreenAdListener
