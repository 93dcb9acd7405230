/*
 * Bundles the mediator maps built by MediatorFactoryResolver, each keyed by mediator name. A
 * mediator appears in a map only if it passed the compatibility checks and its class loaded with
 * the expected type. MediatorFullscreenWrapperFactory reads the app-open, interstitial and
 * rewarded maps by an attempt's mediator name.
 */
package io.cloudx.sdk.internal.mediator

import io.cloudx.sdk.mediator.CloudXAdViewMediatorFactory
import io.cloudx.sdk.mediator.CloudXAppOpenMediatorFactory
import io.cloudx.sdk.mediator.CloudXInterstitialMediatorFactory
import io.cloudx.sdk.mediator.CloudXMediatorInitializer
import io.cloudx.sdk.mediator.CloudXNativeAdMediatorFactory
import io.cloudx.sdk.mediator.CloudXRewardedMediatorFactory

/**
 * Holds per-mediator factories discovered by [MediatorFactoryResolver].
 *
 * Bundles the mediator-module maps: the shared [initializers] plus per-format
 * factories ([appOpens], [interstitials], [rewardedAds], [adViews], [nativeAds]).
 */
class MediatorFactories(
    val initializers: Map<String, CloudXMediatorInitializer>,
    val appOpens: Map<String, CloudXAppOpenMediatorFactory>,
    val interstitials: Map<String, CloudXInterstitialMediatorFactory>,
    val rewardedAds: Map<String, CloudXRewardedMediatorFactory>,
    val adViews: Map<String, CloudXAdViewMediatorFactory> = emptyMap(),
    val nativeAds: Map<String, CloudXNativeAdMediatorFactory> = emptyMap(),
) {
    companion object {
        /**
         * Leaves adViews and nativeAds at their empty defaults; the resolver returns this when no
         * mediator names are requested, so every lookup yields null.
         */
        fun empty() = MediatorFactories(emptyMap(), emptyMap(), emptyMap(), emptyMap())
    }
}
