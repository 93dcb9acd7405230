package io.cloudx.sdk.internal.mediator

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.buildinfo.BuildInfoProvider
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.toTelemetryError
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.mediator.CloudXAdViewMediatorFactory
import io.cloudx.sdk.mediator.CloudXAppOpenMediatorFactory
import io.cloudx.sdk.mediator.CloudXInterstitialMediatorFactory
import io.cloudx.sdk.mediator.CloudXMediatorInitializer
import io.cloudx.sdk.mediator.CloudXNativeAdMediatorFactory
import io.cloudx.sdk.mediator.CloudXRewardedMediatorFactory

/**
 * Discovers and validates mediator SDK modules on the classpath.
 *
 * For each requested mediator name, loads the initializer and the available per-format factories
 * from their respective mediation packages:
 *   - `{package}.Initializer`           — shared initializer
 *   - `{package}.AppOpenFactory`        — fullscreen app-open loader
 *   - `{package}.InterstitialFactory`   — fullscreen interstitial loader
 *   - `{package}.RewardedFactory`       — fullscreen rewarded loader
 *   - `{package}.AdViewFactory`         — banner / MREC loader
 *   - `{package}.NativeFactory`         — native ad loader
 *
 * Compatibility checks (mediator API version + minimum SDK version) run once per mediator and
 * gate every format factory: an incompatible mediator contributes no initializer and no
 * factories.
 */
internal class MediatorFactoryResolver(
    private val metadataResolver: MediatorMetadataResolver = MediatorMetadataResolver.instance,
    private val buildInfo: BuildInfoProvider = BuildInfoProvider(),
    private val loadObject: (
        implClass: String,
        logger: CloudXLogger,
        tracker: MetricsTelemetryTracker,
    ) -> Any? = MediatorObjectLoader::load,
) {

    private val logger = CXLogger.forComponent("MediatorFactoryResolver")

    /**
     * Checks compatibility between [mediatorName] and the current SDK and API version.
     *
     * @return [CXResult.Success] if compatible; [CXResult.Failure] with a detailed reason otherwise.
     */
    private fun checkCompatibility(
        mediatorName: String,
        metadata: MediatorMetadata?,
    ): CXResult<Unit> {
        if (metadata == null) {
            return CloudXErrorCode.MEDIATOR_INVALID_CONFIGURATION.toFailure(
                "$mediatorName mediator has no MetadataProvider, skipping incompatible module"
            )
        }

        // The API version must match exactly, not just be at least equal: both an older and a
        // newer mediator API are rejected.
        if (metadata.mediatorApiVersion != buildInfo.mediatorApiVersion) {
            return CloudXErrorCode.MEDIATOR_INVALID_CONFIGURATION.toFailure(
                "$mediatorName mediator API version (${metadata.mediatorApiVersion}) " +
                        "does not match SDK (${buildInfo.mediatorApiVersion}), skipping"
            )
        }

        // Compares the numeric version codes; the string versions are only used in the message.
        // For example, a code of 5 against a required 6 fails.
        if (buildInfo.sdkVersionCode < metadata.minimumSdkVersionCode) {
            return CloudXErrorCode.MEDIATOR_INVALID_CONFIGURATION.toFailure(
                "$mediatorName mediator requires CloudX SDK >= ${metadata.minimumSdkVersion}, " +
                        "current SDK is ${buildInfo.sdkVersion}, skipping"
            )
        }

        return Unit.toSuccess()
    }

    /** Loads a factory class and stores it under [mediatorName] in [destination] when it has type [T]. */
    private inline fun <reified T : Any> resolveFactory(
        implPrefix: String,
        suffix: String,
        mediatorName: String,
        destination: MutableMap<String, T>,
        tracker: MetricsTelemetryTracker,
    ) {
        // A missing class or a wrong type both yield null through the safe cast, so the format is
        // left out of the map instead of failing the whole mediator.
        val factory = loadObject("$implPrefix$suffix", logger, tracker) as? T
        if (factory != null) destination[mediatorName] = factory
    }

    /**
     * Resolves all compatible mediator factories for the requested mediators.
     *
     * @param mediatorNames Set of mediator names requested in config (e.g., `{"Admob", "Meta"}`).
     * @param tracker Metrics tracker for telemetry events on compatibility failures.
     * @return [MediatorFactories] containing the shared initializers plus per-format factories
     *   for every successfully loaded and compatible mediator.
     */
    fun resolveMediatorFactories(
        mediatorNames: Set<String>,
        tracker: MetricsTelemetryTracker,
    ): MediatorFactories {
        // Returns early so an empty request logs nothing and allocates no maps.
        if (mediatorNames.isEmpty()) return MediatorFactories.empty()

        // Sorted so the log line is the same whatever order the set iterates in.
        logger.i("Resolving mediator factories for: ${mediatorNames.sorted().joinToString()}")

        val initializers = mutableMapOf<String, CloudXMediatorInitializer>()
        val appOpens = mutableMapOf<String, CloudXAppOpenMediatorFactory>()
        val interstitials = mutableMapOf<String, CloudXInterstitialMediatorFactory>()
        val rewardedAds = mutableMapOf<String, CloudXRewardedMediatorFactory>()
        val adViews = mutableMapOf<String, CloudXAdViewMediatorFactory>()
        val nativeAds = mutableMapOf<String, CloudXNativeAdMediatorFactory>()

        for (name in mediatorNames) {
            val metadata = metadataResolver.metadataFor(name)

            // Compatibility is checked before any class is loaded, so an incompatible mediator
            // leaves no entry in any map, not even the initializer.
            when (val compatResult = checkCompatibility(name, metadata)) {
                is CXResult.Success -> Unit
                is CXResult.Failure -> {
                    val error = compatResult.error
                    logger.e(error.message)
                    tracker.track(
                        TelemetryMetric.MediatorCompatibilityFailure(
                            mediatorName = name,
                            error = error.toTelemetryError(),
                            mediatorVersion = metadata?.mediatorVersion,
                            mediatorSdkVersion = metadata?.mediatorSdkVersion,
                            minimumSdkVersion = metadata?.minimumSdkVersion,
                            mediatorApiVersion = metadata?.mediatorApiVersion,
                        )
                    )
                    // Skips to the next name so one bad mediator does not stop the others from
                    // resolving; the failure is still logged and tracked.
                    continue
                }
            }

            // Mediator names go into the package path as given, so "Admob" and "admob" load
            // different packages; the name must match the module's package segment exactly.
            val prefix = "io.cloudx.mediator.$name."

            val initializer = loadObject("${prefix}Initializer", logger, tracker)
            // An initializer that is missing or of the wrong type is dropped, but the format
            // factories are still resolved, so a mediator can have factories without an
            // initializer.
            if (initializer is CloudXMediatorInitializer) initializers[name] = initializer

            resolveFactory(prefix, "AppOpenFactory", name, appOpens, tracker)
            resolveFactory(prefix, "InterstitialFactory", name, interstitials, tracker)
            resolveFactory(prefix, "RewardedFactory", name, rewardedAds, tracker)
            resolveFactory(prefix, "AdViewFactory", name, adViews, tracker)
            resolveFactory(prefix, "NativeFactory", name, nativeAds, tracker)

            logger.d(
                "Resolved $name mediator factories: initializer=${initializers.containsKey(name)}, " +
                        "appOpen=${appOpens.containsKey(name)}, interstitial=${interstitials.containsKey(name)}, " +
                        "rewarded=${rewardedAds.containsKey(name)}, adView=${adViews.containsKey(name)}, " +
                        "native=${nativeAds.containsKey(name)}"
            )
        }

        // The mutable maps are passed as they are; MediatorFactories exposes them only as
        // read-only Map.
        return MediatorFactories(
            initializers = initializers,
            appOpens = appOpens,
            interstitials = interstitials,
            rewardedAds = rewardedAds,
            adViews = adViews,
            nativeAds = nativeAds,
        )
    }
}
