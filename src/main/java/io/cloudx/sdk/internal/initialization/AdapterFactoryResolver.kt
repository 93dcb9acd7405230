/*
 * Builds the set of adapter objects the SDK uses for each configured ad network. For each network
 * it first checks adapter compatibility from the network's metadata, then loads the initializer,
 * bid-request extras provider, readiness provider and per-format factories by class name through
 * AdapterObjectLoader. Each kind of object goes into its own map keyed by network. AppLovin gets
 * no entries, and CloudX gets only the built-in renderer initializer. The result is either an
 * AdapterFactories holding those maps plus the fixed CloudX renderer factories, or a failure when
 * no networks are given or no initializer was loaded.
 */
package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdViewAdapterFactory
import io.cloudx.sdk.adapter.CloudXAdapterBidRequestExtrasProvider
import io.cloudx.sdk.adapter.CloudXAdapterInitializer
import io.cloudx.sdk.adapter.CloudXAdapterRequestReadinessProvider
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterFactory
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterFactory
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterFactory
import io.cloudx.sdk.adapter.CloudXRewardedAdapterFactory
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.toAdapterPackagePrefix
import io.cloudx.sdk.internal.buildinfo.BuildInfoProvider
import io.cloudx.sdk.internal.renderer.CloudXRendererAdViewFactory
import io.cloudx.sdk.internal.renderer.CloudXRendererInitializer
import io.cloudx.sdk.internal.renderer.CloudXRendererInterstitialFactory
import io.cloudx.sdk.internal.renderer.CloudXRendererRewardedFactory
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.toTelemetryError
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess

/**
 * Loads ad network adapter factories by class name.
 *
 * For each network the class names are built from the network's adapter package prefix:
 * - `<prefix>Initializer`
 * - `<prefix>BidRequestExtrasProvider`
 * - `<prefix>RequestReadinessProvider`
 * - `<prefix>AdViewFactory`
 * - `<prefix>InterstitialFactory`
 * - `<prefix>AppOpenFactory`
 * - `<prefix>RewardedFactory`
 * - `<prefix>NativeFactory`
 *
 * A class that is missing or of the wrong type is skipped; the rest are still used.
 */
internal class AdapterFactoryResolver(
    private val metadataResolver: AdapterMetadataResolver = AdapterMetadataResolver.instance,
    private val buildInfo: BuildInfoProvider = BuildInfoProvider(),
) {

    private val logger = CXLogger.forComponent("AdapterFactoryResolver")

    /**
     * Loads the class named by prefix plus suffix and stores it in target only if it is an
     * instance of T. The function must be inline with a reified T so that `as? T` checks the real
     * type at runtime. A missing class or one of the wrong type leaves target unchanged, so that
     * network simply lacks that ad format.
     */
    private inline fun <reified T : Any> resolveFactory(
        adapterPrefix: String,
        factorySuffix: String,
        adNetwork: AdNetwork,
        target: MutableMap<AdNetwork, T>,
        metricsTelemetry: MetricsTelemetryTracker
    ) {
        // For a prefix P and the suffix "AdViewFactory", the name loaded is "PAdViewFactory".
        val className = "$adapterPrefix$factorySuffix"
        (AdapterObjectLoader.load(className, logger, metricsTelemetry) as? T)?.let {
            target[adNetwork] = it
        }
    }

    /**
     * Returns NO_NETWORKS_CONFIGURED for an empty set unless allowEmpty is true. Returns
     * NO_ADAPTERS_FOUND when no initializer could be loaded, with the exceptions listed before
     * that check. Otherwise it returns success, even when some per-format maps are empty.
     */
    fun resolveAdapterFactories(
        networks: Set<AdNetwork>,
        tracker: MetricsTelemetryTracker,
        allowEmpty: Boolean = false
    ): CXResult<AdapterFactories> {
        if (networks.isEmpty() && !allowEmpty) {
            logger.e("No ad networks configured")
            return CloudXError(CloudXErrorCode.NO_NETWORKS_CONFIGURED).toFailure()
        }

        // Network names are sorted so the log line does not depend on the set's iteration order.
        logger.i("Resolving adapter factories for: ${networks.map { it.networkName }.sorted().joinToString()}")

        val adapterInitializerMap = mutableMapOf<AdNetwork, CloudXAdapterInitializer>()
        val adapterBidRequestExtrasProviderMap =
            mutableMapOf<AdNetwork, CloudXAdapterBidRequestExtrasProvider>()
        val adapterRequestReadinessProviderMap =
            mutableMapOf<AdNetwork, CloudXAdapterRequestReadinessProvider>()
        val adViewFactoryMap = mutableMapOf<AdNetwork, CloudXAdViewAdapterFactory>()
        val interstitialFactoryMap = mutableMapOf<AdNetwork, CloudXInterstitialAdapterFactory>()
        val appOpenFactoryMap = mutableMapOf<AdNetwork, CloudXAppOpenAdapterFactory>()
        val rewardedFactoryMap = mutableMapOf<AdNetwork, CloudXRewardedAdapterFactory>()
        val nativeAdFactoryMap = mutableMapOf<AdNetwork, CloudXNativeAdAdapterFactory>()
        val adapterCompatibilityMap = mutableMapOf<AdNetwork, AdapterCompatibility>()

        // Each `return@forEach` skips only the current network, so one bad adapter never stops the
        // others from resolving.
        networks.forEach { adNetwork ->
            // Skip AppLovin
            if (adNetwork == AdNetwork.AppLovin) return@forEach

            // CloudX skips the compatibility check and class loading. Its ad formats are served by
            // the renderer factories attached to every result.
            if (adNetwork == AdNetwork.CloudX) {
                adapterInitializerMap[adNetwork] = CloudXRendererInitializer
                return@forEach
            }

            // A network with no package prefix is dropped silently and gets no compatibility entry
            // either.
            val prefix = adNetwork.toAdapterPackagePrefix() ?: return@forEach
            val metadata = metadataResolver.metadataFor(adNetwork)
            val compatibility = AdapterCompatibility.of(metadata, buildInfo)
            // Compatibility is recorded before it is checked, so an incompatible network still
            // appears in the compatibility map while getting no initializer or factories.
            adapterCompatibilityMap[adNetwork] = compatibility

            // On incompatibility the error is logged and reported to telemetry, and all class
            // loading for this network is skipped. The metadata fields are null in the telemetry
            // event when the metadata resolver returned nothing.
            compatibility.toFailureOrNull(adNetwork)?.let { failure ->
                val error = failure.error
                logger.e(error.message)
                tracker.track(
                    TelemetryMetric.AdapterCompatibilityFailure(
                        network = adNetwork.networkName,
                        error = error.toTelemetryError(),
                        adapterVersion = metadata?.adapterVersion,
                        networkSdkVersion = metadata?.networkSdkVersion,
                        minimumSdkVersion = metadata?.minimumSdkVersion,
                        adapterApiVersion = metadata?.adapterApiVersion,
                    )
                )
                return@forEach
            }

            (AdapterObjectLoader.load(
                "${prefix}Initializer",
                logger,
                tracker
            ) as? CloudXAdapterInitializer)?.let { adapterInitializerMap[adNetwork] = it }

            (AdapterObjectLoader.load(
                "${prefix}BidRequestExtrasProvider",
                logger,
                tracker
            ) as? CloudXAdapterBidRequestExtrasProvider)?.let { adapterBidRequestExtrasProviderMap[adNetwork] = it }

            (AdapterObjectLoader.load(
                "${prefix}RequestReadinessProvider",
                logger,
                tracker
            ) as? CloudXAdapterRequestReadinessProvider)?.let { adapterRequestReadinessProviderMap[adNetwork] = it }

            // Optional: Resolve AdView factory for ad network
            resolveFactory(
                prefix,
                "AdViewFactory",
                adNetwork,
                adViewFactoryMap,
                tracker
            )

            // Optional: Resolve Interstitial factory for ad network
            resolveFactory(
                prefix,
                "InterstitialFactory",
                adNetwork,
                interstitialFactoryMap,
                tracker
            )

            // Optional: Resolve AppOpen factory for ad network
            resolveFactory(
                prefix,
                "AppOpenFactory",
                adNetwork,
                appOpenFactoryMap,
                tracker
            )

            // Optional: Resolve Rewarded factory for ad network
            resolveFactory(
                prefix,
                "RewardedFactory",
                adNetwork,
                rewardedFactoryMap,
                tracker
            )

            // Optional: Resolve NativeAd factory for ad network
            resolveFactory(
                prefix,
                "NativeFactory",
                adNetwork,
                nativeAdFactoryMap,
                tracker
            )
        }

        // An AppLovin-only set is allowed, and so is an empty set when allowEmpty is set.
        if (adapterInitializerMap.isEmpty() &&
            networks != setOf(AdNetwork.AppLovin) &&
            !(allowEmpty && networks.isEmpty())
        ) {
            // Example: for {AppLovin, N}, where N's initializer class is missing or incompatible,
            // the initializer map stays empty. That set is not exactly {AppLovin}, so this failure
            // is returned. A set containing CloudX never reaches this line, because CloudX always
            // adds an initializer.
            logger.e("No ad network adapters found")
            return CloudXError(CloudXErrorCode.NO_ADAPTERS_FOUND).toFailure()
        }

        // The renderer factory set is the same fixed objects on every successful call. Having an
        // initializer for a network does not guarantee it has any per-format factory.
        return AdapterFactories(
            initializers = adapterInitializerMap,
            adapterBidRequestExtrasProviders = adapterBidRequestExtrasProviderMap,
            requestReadinessProviders = adapterRequestReadinessProviderMap,
            banners = adViewFactoryMap,
            interstitials = interstitialFactoryMap,
            appOpens = appOpenFactoryMap,
            rewardedAds = rewardedFactoryMap,
            nativeAds = nativeAdFactoryMap,
            renderer = CloudXRendererFactorySet(
                adViewFactory = CloudXRendererAdViewFactory,
                interstitialFactory = CloudXRendererInterstitialFactory,
                rewardedFactory = CloudXRendererRewardedFactory
            ),
            compatibility = adapterCompatibilityMap,
        ).toSuccess()
    }
}
