/*
 * Builds the optional arbiter, ad-revenue (ILRD) and Nefta services from a Config, returning null
 * for each service whose endpoint URL is absent from that config. The constructor takes shared SDK
 * objects: app context, app key, event telemetry tracker, SDK block provider, realized price
 * store, impression registry and config payload token provider. Each service this config enables
 * gets those objects wired into it. Every call builds new instances, and this class caches nothing
 * between calls.
 */
package io.cloudx.sdk.internal.initialization

import android.content.Context
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.ads.CXAdLoader
import io.cloudx.sdk.internal.arbiter.ArbiterApi
import io.cloudx.sdk.internal.arbiter.ArbiterRequestProvider
import io.cloudx.sdk.internal.arbiter.ArbiterService
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.ilrd.IlrdService
import io.cloudx.sdk.internal.ilrd.IlrdTracker
import io.cloudx.sdk.internal.ilrd.provider.ApplovinIlrd
import io.cloudx.sdk.internal.ilrd.provider.IlrdProvider
import io.cloudx.sdk.internal.ilrd.provider.LevelPlayIlrd
import io.cloudx.sdk.internal.ilrd.provider.PublisherReportedIlrd
import io.cloudx.sdk.internal.mediator.OrchestratorImpressionRegistry
import io.cloudx.sdk.internal.nefta.CXNeftaApi
import io.cloudx.sdk.internal.nefta.CXNeftaRequestProvider
import io.cloudx.sdk.internal.nefta.CXNeftaService
import io.cloudx.sdk.internal.nefta.CXNeftaStateRepository
import io.cloudx.sdk.internal.realizedprice.RealizedPriceStore
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.wire.v2.SDKBlockProvider

internal class DefaultOptionalServiceBuilder(
    private val appContext: Context,
    private val appKey: String,
    private val eventTelemetryTracker: EventTelemetryTracker,
    private val sdkBlockProvider: SDKBlockProvider,
    private val realizedPriceStore: RealizedPriceStore,
    private val orchestratorImpressionRegistry: OrchestratorImpressionRegistry,
    private val configPayloadTokenProvider: () -> String,
) : OptionalServiceBuilder {
    private val logger: CloudXLogger = CXLogger.forComponent("OptionalServices")

    override fun arbiter(config: Config): ArbiterService? {
        // A null arbiter endpoint disables the arbiter. The URL alone decides this, and the
        // timeout is passed through unchanged to the API.
        val url = config.arbiterEndpointUrl ?: return null
        logger.i("Arbiter enabled: $url")
        return ArbiterService(
            appKey = appKey,
            api = ArbiterApi(
                context = appContext,
                endpointUrl = url,
                timeoutMs = config.arbiterTimeoutMs,
            ),
            requestProvider = ArbiterRequestProvider(
                sdkBlockProvider = sdkBlockProvider,
                configPayloadTokenProvider = configPayloadTokenProvider,
                realizedPriceStore = realizedPriceStore,
            ),
        )
    }

    override fun ilrd(config: Config): IlrdTracker? {
        // The ad-revenue endpoint URL serves here only as an on/off switch: when it is null, no
        // tracker is built.
        val sdkAdRevenueEndpointUrl = config.sdkAdRevenueEndpointUrl ?: return null
        logger.i("adRevenue (ILRD) tracking enabled")
        // One PublisherReportedIlrd instance is both registered in the service's provider map and
        // handed to the tracker directly, so both refer to the same object.
        val publisherReported = PublisherReportedIlrd()
        return IlrdTracker(
            ilrdService = IlrdService(
                mapOf(
                    IlrdProvider.Platform.AppLovin to ApplovinIlrd(appContext, config.accountName),
                    IlrdProvider.Platform.LevelPlay to LevelPlayIlrd(),
                    IlrdProvider.Platform.PublisherReported to publisherReported,
                )
            ),
            eventTelemetryTracker = eventTelemetryTracker,
            auctionResults = CXAdLoader.auctionResults,
            publisherReportedIlrd = publisherReported,
            impressionRegistry = orchestratorImpressionRegistry,
        )
    }

    override suspend fun nefta(config: Config): CXNeftaService? {
        // Nefta is built only when an init URL is configured. The state repository is created on
        // each call from the app context, and unlike the other two services this path logs
        // nothing.
        val initUrl = config.neftaInitUrl ?: return null
        return CXNeftaService(
            stateRepo = CXNeftaStateRepository.create(appContext),
            requestProvider = CXNeftaRequestProvider(appContext, config.country),
            api = CXNeftaApi(appContext, initUrl),
        )
    }
}
