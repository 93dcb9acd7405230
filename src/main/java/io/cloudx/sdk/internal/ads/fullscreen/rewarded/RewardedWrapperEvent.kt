package io.cloudx.sdk.internal.ads.fullscreen.rewarded

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXReward

/** What a rewarded ad source reports; each event carries the ad it concerns. */
internal sealed interface RewardedWrapperEvent {
    data class Load(val ad: CloudXAd) : RewardedWrapperEvent
    data class Show(val ad: CloudXAd) : RewardedWrapperEvent
    data class Impression(val ad: CloudXAd) : RewardedWrapperEvent
    data class RevenuePaid(val ad: CloudXAd) : RewardedWrapperEvent
    data class Click(val ad: CloudXAd) : RewardedWrapperEvent
    data class Hide(val ad: CloudXAd) : RewardedWrapperEvent
    data class Reward(val ad: CloudXAd, val reward: CloudXReward) : RewardedWrapperEvent
    data class Error(val ad: CloudXAd, val error: CloudXError) : RewardedWrapperEvent
}
