package io.cloudx.sdk.internal.ads.fullscreen.appopen

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXError

/** What a appopen ad source reports; each event carries the ad it concerns. */
internal sealed interface AppOpenWrapperEvent {
    data class Load(val ad: CloudXAd) : AppOpenWrapperEvent
    data class Show(val ad: CloudXAd) : AppOpenWrapperEvent
    data class Impression(val ad: CloudXAd) : AppOpenWrapperEvent
    data class RevenuePaid(val ad: CloudXAd) : AppOpenWrapperEvent
    data class Click(val ad: CloudXAd) : AppOpenWrapperEvent
    data class Hide(val ad: CloudXAd) : AppOpenWrapperEvent
    data class Error(val ad: CloudXAd, val error: CloudXError) : AppOpenWrapperEvent
}
