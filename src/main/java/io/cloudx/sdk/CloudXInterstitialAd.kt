/*
 * Interstitial ads are fullscreen ads that report through the interstitial listener type.
 */
package io.cloudx.sdk

interface CloudXInterstitialAd : CloudXFullscreenAd<CloudXInterstitialListener>
