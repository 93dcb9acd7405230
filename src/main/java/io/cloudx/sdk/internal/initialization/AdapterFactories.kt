package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.adapter.CloudXAdViewAdapterFactory
import io.cloudx.sdk.adapter.CloudXAdapterBidRequestExtrasProvider
import io.cloudx.sdk.adapter.CloudXAdapterInitializer
import io.cloudx.sdk.adapter.CloudXAdapterRequestReadinessProvider
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterFactory
import io.cloudx.sdk.adapter.CloudXAppOpenFallbackUnsupported
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterFactory
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterFactory
import io.cloudx.sdk.adapter.CloudXRewardedAdapterFactory
import io.cloudx.sdk.internal.AdNetwork

/**
 * Adapter initializers, providers and per-format factories keyed by [AdNetwork],
 * together with each adapter's [compatibility] verdict.
 *
 * [banners], [interstitials], [appOpens], [rewardedAds] and [nativeAds] map each format to the
 * factory implementation registered for that network.
 */
internal class AdapterFactories(
    val initializers: Map<AdNetwork, CloudXAdapterInitializer>,
    val adapterBidRequestExtrasProviders: Map<AdNetwork, CloudXAdapterBidRequestExtrasProvider>,
    val requestReadinessProviders: Map<AdNetwork, CloudXAdapterRequestReadinessProvider> = emptyMap(),
    val banners: Map<AdNetwork, CloudXAdViewAdapterFactory>,
    val interstitials: Map<AdNetwork, CloudXInterstitialAdapterFactory>,
    val appOpens: Map<AdNetwork, CloudXAppOpenAdapterFactory>,
    val rewardedAds: Map<AdNetwork, CloudXRewardedAdapterFactory>,
    val nativeAds: Map<AdNetwork, CloudXNativeAdAdapterFactory>,
    val renderer: CloudXRendererFactorySet,
    val compatibility: Map<AdNetwork, AdapterCompatibility>
)

/**
 * App open is supported by a dedicated factory, or by an interstitial factory
 * that does not opt out of the app open fallback.
 */
internal fun AdapterFactories.supportsAppOpen(network: AdNetwork): Boolean =
    network in appOpens ||
        interstitials[network]?.let { factory ->
            factory !is CloudXAppOpenFallbackUnsupported
        } == true
