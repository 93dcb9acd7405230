/*
 * Fixes the fullscreen wrapper's event type to interstitial wrapper events.
 */
package io.cloudx.sdk.internal.ads.fullscreen.interstitial

import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdWrapper

internal interface InterstitialWrapper : FullscreenAdWrapper<InterstitialWrapperEvent>
