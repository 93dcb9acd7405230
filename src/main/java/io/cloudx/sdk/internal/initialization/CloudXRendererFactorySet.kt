package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.renderer.CloudXRendererAdViewFactory
import io.cloudx.sdk.internal.renderer.CloudXRendererInterstitialFactory
import io.cloudx.sdk.internal.renderer.CloudXRendererRewardedFactory

/** The library's own renderer factories, used for bids that CloudX serves directly. */
internal class CloudXRendererFactorySet(
    adViewFactory: CloudXRendererAdViewFactory,
    interstitialFactory: CloudXRendererInterstitialFactory,
    rewardedFactory: CloudXRendererRewardedFactory,
) {
    /**
     * These hold the instances passed in. The ad view factory is exposed under the name banner.
     */
    val banner = adViewFactory
    val interstitial = interstitialFactory
    val rewarded = rewardedFactory
}
