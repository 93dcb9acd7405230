/*
 * Builds the JSON body of a bid request and reports which bid token slots were emptied while
 * building it. createBidRequestPayload gathers advertising ID, session metrics, SDK info and
 * consent values, then hands the `load` block to buildLoadBlock. Inside the load block, elements
 * of the current coroutine context (LoadMarker, LoadPublisherExtras, LoadMediationDebuggerPick,
 * BidderSettings) take precedence over constructor-supplied fallbacks. collectBidderSignals merges
 * per-network adapter extras with request readiness snapshots under each network's bid request
 * key. A mutable set of emptied token slots is passed down, filled during the load build, then
 * copied into the returned BidRequestPayload.
 */
package io.cloudx.sdk.internal.bid

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.adapter.CloudXAdapterRequestReadinessProvider
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.ads.LoadMarker
import io.cloudx.sdk.internal.ads.LoadPublisherExtras
import io.cloudx.sdk.internal.ads.WaterfallRequestStartCoordinator
import io.cloudx.sdk.internal.ads.banner.AdaptiveBannerRequest
import io.cloudx.sdk.internal.advertisingid.AdvertisingIdProvider
import io.cloudx.sdk.internal.debugger.LoadMediationDebuggerPick
import io.cloudx.sdk.internal.debugger.MediationDebuggerBidderSelection
import io.cloudx.sdk.internal.deviceinfo.DeviceInfoProvider
import io.cloudx.sdk.internal.initialization.AdapterMetadataResolver
import io.cloudx.sdk.internal.initialization.BidderSettings
import io.cloudx.sdk.internal.initialization.toJsonObject
import io.cloudx.sdk.internal.nefta.CXNeftaService
import io.cloudx.sdk.internal.privacy.PrivacyService
import io.cloudx.sdk.internal.realizedprice.RealizedPriceStore
import io.cloudx.sdk.internal.state.SdkKeyValueState
import io.cloudx.sdk.internal.toBidRequestString
import io.cloudx.sdk.internal.toCloudXAdFormat
import io.cloudx.sdk.internal.toV2Format
import io.cloudx.sdk.internal.tracker.SessionMetrics
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker
import io.cloudx.sdk.internal.util.toJsonObject
import io.cloudx.sdk.internal.util.withIOContext
import io.cloudx.sdk.internal.wire.v2.PrivacyBlock
import io.cloudx.sdk.internal.wire.v2.SDKBlockProvider
import kotlinx.coroutines.currentCoroutineContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Assembles the bid request envelope: top-level `id`, `configPayload`, `sdk`,
 * `privacy`, `session` and `load` blocks. Adapter metadata, bidder outcomes and Google
 * waterfall fills are carried under `load`.
 */
internal class BidSignalsProvider(
    private val sessionMetricsTracker: SessionMetricsTracker,
    private val sdkBlockProvider: SDKBlockProvider,
    private val adapterBidRequestExtrasCollector: AdapterBidRequestExtrasCollector,
    // Supplies the top-level `configPayload` value when no token is passed in.
    private val configPayloadTokenProvider: () -> String,
    private val deviceInfoProvider: DeviceInfoProvider,
    private val advertisingIdProvider: AdvertisingIdProvider,
    private val realizedPriceStore: RealizedPriceStore? = null,
    private val adapterMetadataResolver: AdapterMetadataResolver = AdapterMetadataResolver.instance,
    private val requestReadinessProviders: Map<AdNetwork, CloudXAdapterRequestReadinessProvider> = emptyMap(),
    private val waterfallStartCoordinator: WaterfallRequestStartCoordinator? = null,
    private val bidderInitData: Map<AdNetwork, Bundle> = emptyMap(),
    private val context: Context? = null,
    private val isConfigured: (AdNetwork) -> Boolean = { true },
    // The consent strings (TCF, US Privacy, GPP) of the `privacy` block.
    private val privacyService: PrivacyService? = context?.let { PrivacyService(it) },
) {

    private val logger = CXLogger.forComponent("BidSignalsProvider")

    // Everything runs inside withIOContext, and the returned payload carries the serialized body,
    // the token slots emptied by the extras collector, and the adaptive constraints actually sent.
    // For example, an adaptive request passed with an interstitial type is dropped and reported as
    // null.
    suspend fun createBidRequestPayload(
        auctionId: String,
        adUnitId: String,
        adType: AdType,
        pubBidRequestExtrasProvider: () -> Map<String, Any?> = { emptyMap() },
        neftaService: CXNeftaService? = null,
        arbiterEnabled: Boolean = false,
        // Included in the load block only when not blank.
        orchestrationId: String? = null,
        // Optional overrides: a ready config payload token (otherwise taken from the provider)
        // and adaptive banner constraints.
        configPayloadToken: String? = null,
        adaptiveRequest: AdaptiveBannerRequest? = null,
    ): BidRequestPayload = withIOContext {
        // A non-null token is used as given; the provider lambda is only invoked when the caller
        // passes null.
        val configPayload = configPayloadToken ?: configPayloadTokenProvider()
        // adaptive{} is banners-only — drop it for any other format.
        val adaptive = adaptiveRequest.takeIf { adType == AdType.AdView.Banner }
        // Warns only when the caller supplied constraints for a non-banner type; a null
        // adaptiveRequest logs nothing.
        if (adaptiveRequest != null && adaptive == null) {
            logger.w("Inline constraints are only supported for banners; ignoring them for $adType")
        }

        val deviceInfo = deviceInfoProvider.getDeviceInfo()
        val advertisingIdData = advertisingIdProvider.getAdvertisingId()
        val sessionMetrics = sessionMetricsTracker.getMetrics()
        val sdkBlock = sdkBlockProvider.create().toJson()
        val sessionBlock = buildSessionBlock(sessionMetrics)
        // deviceLMT and deviceDNT both come from the same limit-ad-tracking flag. Every consent
        // field is null when privacyService is null, which is the default when no context is
        // supplied.
        val privacyBlock = PrivacyBlock(
            deviceIFA = advertisingIdData?.advertisingId,
            deviceLMT = advertisingIdData?.isLimitAdTrackingEnabled,
            deviceDNT = advertisingIdData?.isLimitAdTrackingEnabled,
            gdprApplies = privacyService?.gdprApplies(),
            tcString = privacyService?.tcString(),
            usPrivacy = privacyService?.resolveUsPrivacyString(),
            gpp = privacyService?.resolveGppString(),
            gppSid = privacyService?.resolveGppSid(),
        )

        // Filled as a side effect of buildLoadBlock; it is copied with toSet below so the payload
        // holds its own set rather than this mutable one.
        val builtSlots = mutableSetOf<BidTokenRefillTarget>()
        val loadBlock = buildLoadBlock(
            adUnitId = adUnitId,
            adType = adType,
            pubBidRequestExtrasProvider = pubBidRequestExtrasProvider,
            neftaService = neftaService,
            arbiterEnabled = arbiterEnabled,
            orchestrationId = orchestrationId,
            emptiedTokenSlots = builtSlots,
            adaptiveRequest = adaptive,
        )

        val requestBody = JSONObject().apply {
            put("id", auctionId)
            put("configPayload", configPayload)
            put("sdk", sdkBlock)
            put("privacy", privacyBlock.toJson())
            put("session", sessionBlock)
            put("load", loadBlock)
        }

        BidRequestPayload(
            bodyJson = requestBody.toString(),
            emptiedTokenSlots = builtSlots.toSet(),
            adaptiveRequest = adaptive,
        )
    }

    // Optional keys are written only when they carry data, so an absent key means no value rather
    // than null or empty.
    private suspend fun buildLoadBlock(
        adUnitId: String,
        adType: AdType,
        pubBidRequestExtrasProvider: () -> Map<String, Any?>,
        neftaService: CXNeftaService?,
        arbiterEnabled: Boolean,
        orchestrationId: String?,
        emptiedTokenSlots: MutableSet<BidTokenRefillTarget>,
        adaptiveRequest: AdaptiveBannerRequest?,
    ): JSONObject {
        val formatString = adType.toV2Format()

        val load = JSONObject().apply {
            put("adUnitId", adUnitId)
            put("format", formatString)
            if (adaptiveRequest != null) {
                put("adaptive", adaptiveRequest.toJson())
            }

            if (!orchestrationId.isNullOrBlank()) {
                put("orchestrationId", orchestrationId)
            }

            if (arbiterEnabled) {
                put("arbiterEnabled", true)
            }

            // Both loadReason and loadAttempt are omitted when the calling coroutine carries no
            // LoadMarker.
            currentCoroutineContext()[LoadMarker]?.let { marker ->
                put("loadReason", marker.reason)
                put("loadAttempt", marker.attempt)
            }

            // Width and height are sent only for AdView types, taken from the type's size.
            if (adType is AdType.AdView) {
                put("w", adType.size.w)
                put("h", adType.size.h)
            }

            // Native requests always ask for the "medium" template; no other template is chosen
            // here.
            if (formatString == "native") {
                put("nativeRequirements", JSONObject().apply {
                    put("template", "medium")
                })
            }

            // Each payload built with a nefta service advances that service's state once, because
            // the snapshot call increments before returning.
            if (neftaService != null) {
                val snapshot = neftaService.incrementAndSnapshotState()
                put("nefta", JSONObject().apply {
                    put("nuid", snapshot.nuid)
                    put("session_id", snapshot.sessionId)
                    put("ad_opportunity_id", snapshot.adOpportunityId)
                    put("session_start_time", snapshot.sessionStartTime)
                })
            }

            // Extras from the coroutine context win; the publisher lambda is only called when no
            // LoadPublisherExtras element is present. If the conversion yields null, the key is
            // left out.
            val contextPubExtras = currentCoroutineContext()[LoadPublisherExtras]?.extras
            val pubExtras = contextPubExtras ?: pubBidRequestExtrasProvider()
            pubExtras.toPubBidRequestExtrasJson()?.let { put("localExtraParameters", it) }

            // The slots reported by the extras collector are added to the caller's set so they
            // reach BidRequestPayload.
            val (bidderSignalsObject, freshlyBuiltSlots) = collectBidderSignals(adUnitId, adType)
            emptiedTokenSlots.addAll(freshlyBuiltSlots)
            if (bidderSignalsObject.length() > 0) {
                put("bidderSignals", bidderSignalsObject)
            }

            val adaptersArray = collectAdapterMetadata()
            if (adaptersArray.length() > 0) {
                put("adapters", adaptersArray)
            }

            // Both helpers return null when there is nothing to report, which keeps the keys out
            // of the load block.
            collectGoogleWaterfallFills()?.let { put("googleWaterfall", it) }
            collectBidderOutcomes()?.let { put("bidderOutcomes", it) }

            // A bidder pick from the coroutine context overrides the global selection; the
            // mediationDebugger object is omitted when neither yields a pick.
            val pick = currentCoroutineContext()[LoadMediationDebuggerPick]
                ?.bidder ?: MediationDebuggerBidderSelection.current()
            if (pick != null) {
                put("mediationDebugger", JSONObject().apply {
                    put("selectedBidder", pick.bidderCode)
                })
            }
        }

        return load
    }

    // Per-format counts are floats truncated with toInt, and only counts above zero are listed;
    // for example a banner count of 2.7 becomes "banner": 2, while a count of 0 leaves the key
    // out. depthTotal and durationSeconds are always written.
    private fun buildSessionBlock(sessionMetrics: SessionMetrics): JSONObject {
        val depthByFormat = JSONObject().apply {
            if (sessionMetrics.bannerImpressionCount > 0f) put("banner", sessionMetrics.bannerImpressionCount.toInt())
            if (sessionMetrics.mrecImpressionCount > 0f) put("mrec", sessionMetrics.mrecImpressionCount.toInt())
            if (sessionMetrics.interstitialImpressionCount > 0f) put("interstitial", sessionMetrics.interstitialImpressionCount.toInt())
            if (sessionMetrics.appOpenImpressionCount > 0f) put("app_open", sessionMetrics.appOpenImpressionCount.toInt())
            if (sessionMetrics.rewardedImpressionCount > 0f) put("rewarded", sessionMetrics.rewardedImpressionCount.toInt())
            if (sessionMetrics.nativeImpressionCount > 0f) put("native", sessionMetrics.nativeImpressionCount.toInt())
        }

        return JSONObject().apply {
            put("depthByFormat", depthByFormat)
            put("depthTotal", sessionMetrics.totalImpressionCount.toInt())
            put("durationSeconds", sessionMetrics.durationSeconds)

            // The user object is written only when the hashed ID is non-blank or user key values
            // exist; each key-value source is copied with toMap before being wrapped in a
            // JSONObject.
            val hashedUserId = SdkKeyValueState.getHashedUserId()
            val userKeyValues = SdkKeyValueState.getUserKeyValues().toMap()
            val appKeyValues = SdkKeyValueState.getAppKeyValues().toMap()

            if (!hashedUserId.isNullOrBlank() || userKeyValues.isNotEmpty()) {
                val userObj = JSONObject()
                if (!hashedUserId.isNullOrBlank()) {
                    userObj.put("hashedUserId", hashedUserId)
                }
                if (userKeyValues.isNotEmpty()) {
                    userObj.put("keyValues", JSONObject(userKeyValues))
                }
                put("user", userObj)
            }
            if (appKeyValues.isNotEmpty()) {
                put("appKeyValues", JSONObject(appKeyValues))
            }
        }
    }

    // One JSON entry per resolved adapter, in the order the resolver returns them; an empty array
    // makes the caller omit "adapters".
    private fun collectAdapterMetadata(): JSONArray {
        val resolvers = adapterMetadataResolver.resolve()
        return JSONArray().apply {
            resolvers.forEach { r -> put(r.toJsonObject()) }
        }
    }

    // Returns null when the tracker has no outcomes. Within each outcome, lastSuccessAgeMs and
    // timeoutMs are omitted when null, and the failures array only appears when non-empty.
    private fun collectBidderOutcomes(): JSONArray? {
        val outcomes = sessionMetricsTracker.getBidderLoadOutcomes()
        if (outcomes.isEmpty()) return null
        return JSONArray().apply {
            outcomes.forEach { outcome ->
                put(JSONObject().apply {
                    put("bidder", outcome.bidder)
                    outcome.lastSuccessAgeMs?.let { put("lastSuccessAgeMs", it) }
                    put("loadFailures", outcome.loadFailures)
                    put("renderFailures", outcome.renderFailures)
                    if (outcome.failures.isNotEmpty()) {
                        put("failures", JSONArray().apply {
                            outcome.failures.forEach { failure ->
                                put(JSONObject().apply {
                                    put("ageMs", failure.ageMs)
                                    put("stage", failure.stage)
                                    put("latencyMs", failure.latencyMs)
                                    put("errorCode", failure.errorCode)
                                    failure.timeoutMs?.let { put("timeoutMs", it) }
                                    put("format", failure.format)
                                })
                            }
                        })
                    }
                })
            }
        }
    }

    // Combines two sources per network: adapter extras bundles first, then readiness snapshots
    // merged key by key, so a readiness value overwrites an extras value with the same key.
    // Returns the signals object together with the slots emptied by the extras collector.
    private suspend fun collectBidderSignals(
        adUnitId: String,
        adType: AdType,
    ): Pair<JSONObject, Set<BidTokenRefillTarget>> {
        val adFormat = adType.toCloudXAdFormat()
        val result = adapterBidRequestExtrasCollector.collect(adUnitId = adUnitId, adFormat = adFormat)
        val signals = JSONObject()

        // Bundles that convert to an empty object are skipped, so a network with no extras gets no
        // entry from this loop.
        for ((network, bundle) in result.extras) {
            val childJson = bundle.toJsonObject()
            if (childJson.length() > 0) {
                signals.put(network.toBidRequestString(), childJson)
            }
        }

        for ((network, provider) in requestReadinessProviders) {
            // A BidderSettings element in the coroutine context decides enablement; otherwise the
            // constructor's isConfigured is used, which by default accepts every network.
            val enabled = currentCoroutineContext()[BidderSettings]
                ?.isConfigured(network) ?: isConfigured(network)
            if (!enabled) continue

            // requireNotNull sits outside runCatching, so a missing context with an enabled
            // readiness provider throws IllegalArgumentException out of createBidRequestPayload
            // instead of being logged.
            val params = AdapterParamsFactory.createBidExtrasParams(
                context = requireNotNull(context) { "Context is required when request readiness providers are configured" },
                adUnitId = adUnitId,
                adFormat = adType.toCloudXAdFormat(),
                serverExtras = bidderInitData[network] ?: Bundle.EMPTY,
                listener = AdapterParamsFactory.noOpBidExtrasListener,
                component = "${network.networkName}RequestReadiness",
            )
            // A throwing snapshot is logged and treated as null, so one network's failure does not
            // abort the request.
            val snapshot = runCatching {
                provider.snapshot(params)
            }.onFailure { e ->
                logger.w("Failed to inspect ${network.networkName} readiness", e)
            }.getOrNull()

            // For AppLovinWaterfall the coordinator observes every snapshot, including null, and
            // ready and configRevision from adapter extras are removed so only readiness data can
            // set them.
            if (network == io.cloudx.sdk.internal.AdNetwork.AppLovinWaterfall) {
                waterfallStartCoordinator?.observe(snapshot)
                signals.optJSONObject(network.toBidRequestString())?.apply {
                    remove("ready")
                    remove("configRevision")
                }
            }

            // For AppLovinWaterfall a conversion error becomes null and the network is skipped;
            // for other networks an exception from toJsonObject propagates. A null or empty result
            // skips the merge.
            val readinessJson = snapshot?.let {
                if (network == io.cloudx.sdk.internal.AdNetwork.AppLovinWaterfall) {
                    runCatching { it.toJsonObject() }.getOrNull() ?: return@let null
                } else {
                    it.toJsonObject()
                }
            } ?: continue
            if (readinessJson.length() == 0) continue

            val networkKey = network.toBidRequestString()
            // When adapter extras produced no entry for this network, a new object is registered
            // first so the merge below has a target.
            val existing = signals.optJSONObject(networkKey) ?: JSONObject().also {
                signals.put(networkKey, it)
            }
            val keys = readinessJson.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                existing.put(key, readinessJson.get(key))
            }
        }

        // Keeps ready and configRevision only when ready is exactly Boolean true and the revision
        // is a non-blank string. For example, ready true with a blank configRevision removes both,
        // and if nothing else remains the whole AppLovinWaterfall entry is dropped.
        val googleKey = io.cloudx.sdk.internal.AdNetwork.AppLovinWaterfall.toBidRequestString()
        signals.optJSONObject(googleKey)?.let { google ->
            val revision = google.opt("configRevision") as? String
            if (google.opt("ready") != true || revision.isNullOrBlank()) {
                google.remove("ready")
                google.remove("configRevision")
            }
            if (google.length() == 0) {
                signals.remove(googleKey)
            }
        }
        return signals to result.emptiedSlots
    }

    // Produces one fill per stored entry; returns null when no store was supplied or the store is
    // empty.
    private fun collectGoogleWaterfallFills(): JSONObject? {
        val entries = realizedPriceStore?.entries().orEmpty()
        if (entries.isEmpty()) return null
        val fillsArray = JSONArray().apply {
            entries.forEach { (adUnitId, price) ->
                put(JSONObject().apply {
                    put("adUnitId", adUnitId)
                    put("lastRealizedEcpm", price.cpm)
                    put("lastRealizedPrecision", price.precision)
                })
            }
        }
        return JSONObject().apply {
            put("fills", fillsArray)
        }
    }
}
