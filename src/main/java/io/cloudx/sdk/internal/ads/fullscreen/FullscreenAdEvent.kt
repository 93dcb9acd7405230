/*
 * Defines a closed set of fullscreen ad lifecycle events, so a `when` over them can be exhaustive,
 * and each event carries the CloudXAd it concerns.
 */
package io.cloudx.sdk.internal.ads.fullscreen

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXError

sealed interface FullscreenAdEvent {
    data class Impression(val ad: CloudXAd) : FullscreenAdEvent
    data class Click(val ad: CloudXAd) : FullscreenAdEvent
    data class Show(val ad: CloudXAd) : FullscreenAdEvent
    data class Hide(val ad: CloudXAd) : FullscreenAdEvent
    data class RevenuePaid(val ad: CloudXAd) : FullscreenAdEvent
    /**
     * Only this event also carries a CloudXError.
     */
    data class Error(val ad: CloudXAd, val error: CloudXError) : FullscreenAdEvent
}
