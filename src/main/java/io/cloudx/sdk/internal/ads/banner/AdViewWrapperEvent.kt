/*
 * Each event carries the CloudXAd it concerns and reaches listeners through AdViewWrapper.event;
 * because the class is sealed, a when over these nine cases needs no else branch.
 */
package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXError

/**
 * Events that an ad view wrapper produces.
 */
internal sealed class AdViewWrapperEvent {
    data class Load(val ad: CloudXAd) : AdViewWrapperEvent()
    /**
     * Only this case carries a CloudXError alongside the ad.
     */
    data class Error(val ad: CloudXAd, val error: CloudXError) : AdViewWrapperEvent()
    data class Show(val ad: CloudXAd) : AdViewWrapperEvent()
    data class Click(val ad: CloudXAd) : AdViewWrapperEvent()
    data class Hide(val ad: CloudXAd) : AdViewWrapperEvent()
    data class Expanded(val ad: CloudXAd) : AdViewWrapperEvent()
    data class Collapsed(val ad: CloudXAd) : AdViewWrapperEvent()
    data class RevenuePaid(val ad: CloudXAd) : AdViewWrapperEvent()
    data class Impression(val ad: CloudXAd) : AdViewWrapperEvent()
}
