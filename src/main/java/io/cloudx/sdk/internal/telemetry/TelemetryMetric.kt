/*
 * Defines the closed set of telemetry events the SDK reports, each a subclass of one sealed base
 * that holds a fixed metric-type name and a device-clock timestamp, and that turns its own fields
 * into an org.json JSONObject. Callers build an event with its fields and read name, timestamp and
 * toJson; none of the toJson bodies here puts name or timestamp itself. Most events follow one
 * rule set: required fields are always written, nullable fields only when non-null, and the three
 * payload strings only when non-empty, which is also their default. Nested enums map each case to
 * the code string that is written, so the output depends on those codes and not on the constant
 * names. Because timestamp sits in the base class body, it is left out of every data class's
 * equals, hashCode and copy parameters, and copy() stamps the new instance with the current time.
 */
package io.cloudx.sdk.internal.telemetry

import io.cloudx.sdk.internal.AdType
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject


/**
 * A single telemetry event, identified by its metric-type [name] and serialized through [toJson].
 */
internal sealed class TelemetryMetric(val name: String) {

    /** Epoch millis at construction time (on the device clock). */
    val timestamp: Long = System.currentTimeMillis()

    /** Build the metric-specific JSON. Subclasses override this. */
    abstract fun toJson(): JSONObject

    /** An ad expired before it could be used; [source] tells which path reported it. */
    data class AdExpired(
        val auction: TelemetryAuctionContext?,
        val auctionPayload: String = "",
        val mediatorAttemptPayload: String = "",
        val bidPayload: String = "",
        val appForegrounded: Boolean?,
        val source: Source,
    ) : TelemetryMetric("ad_expired") {
        /**
         * Which AdExpired emission path fired. [code] is the value sent as `source`.
         */
        enum class Source(val code: String) {
            /**
             * Each constant's code is the string written under `source`; the constant names never
             * reach the JSON, so renaming a constant leaves the output unchanged while editing a
             * code string changes what is sent.
             */
            TimerElapsed("timer_elapsed"),
            StaleOnReload("stale_on_reload"),
            LoadPastDeadline("load_past_deadline"),
            ShowPastDeadline("show_past_deadline"),
            AdoptionPastDeadline("adoption_past_deadline"),
            DestroyPastDeadline("destroy_past_deadline"),
            DeadAtShow("dead_at_show"),
            PartnerDroppedOnForeground("partner_dropped_on_foreground"),
        }

        /**
         * Builds a fresh object: auction only when non-null, each payload only when non-empty,
         * appForegrounded only when non-null, source always. Example: auction = null, bidPayload =
         * "", appForegrounded = false, source = DeadAtShow gives
         * {"appForegrounded":false,"source":"dead_at_show"}.
         */
        override fun toJson(): JSONObject = JSONObject().apply {
            auction?.let { put("auction", it.toJson()) }
            if (auctionPayload.isNotEmpty()) put("auctionTelemetryPayload", auctionPayload)
            if (mediatorAttemptPayload.isNotEmpty()) {
                put("mediatorAttemptTelemetryPayload", mediatorAttemptPayload)
            }
            if (bidPayload.isNotEmpty()) put("bidTelemetryPayload", bidPayload)
            // A false value is still written; only null leaves the key out, so false and unknown
            // stay distinct in the output.
            appForegrounded?.let { put("appForegrounded", it) }
            put("source", source.code)
        }

    }

    /**
     * An adapter was closed. [reason] is the close reason string.
     */
    data class AdapterClose(
        val auction: TelemetryAuctionContext?,
        val reason: String,
        val auctionPayload: String = "",
        val mediatorAttemptPayload: String = "",
    ) : TelemetryMetric("adapter_close") {
        /**
         * reason is written even when it is an empty string, unlike the payload strings, which are
         * skipped when empty.
         */
        override fun toJson(): JSONObject = JSONObject().apply {
            auction?.let { put("auction", it.toJson()) }
            put("reason", reason)
            if (auctionPayload.isNotEmpty()) put("auctionTelemetryPayload", auctionPayload)
            if (mediatorAttemptPayload.isNotEmpty()) {
                put("mediatorAttemptTelemetryPayload", mediatorAttemptPayload)
            }
        }
    }

    /**
     * A bid-network adapter is not compatible with the installed network SDK; the adapter's
     * version metadata is reported alongside the [error].
     */
    data class AdapterCompatibilityFailure(
        val network: String,
        val error: TelemetryError,
        val adapterVersion: String? = null,
        val networkSdkVersion: String? = null,
        val minimumSdkVersion: String? = null,
        val adapterApiVersion: Int? = null,
    ) : TelemetryMetric("adapter_compatibility_failure") {
        /**
         * network and error are always present; the four optional version fields, nulls included,
         * are handed to the JSONObject extension putAdapterMetadata.
         */
        override fun toJson(): JSONObject = JSONObject().apply {
            put("network", network)
            put("error", error.toJson())
            // Named arguments keep the three nullable String values from being swapped; the
            // positional calls in AdapterInit, AdapterInitSoftTimeout and BidTokenCollection rely
            // on the same parameter order, and a swap there would still compile.
            putAdapterMetadata(
                adapterVersion = adapterVersion,
                networkSdkVersion = networkSdkVersion,
                minimumSdkVersion = minimumSdkVersion,
                adapterApiVersion = adapterApiVersion,
            )
        }
    }

    /**
     * Reported as network_call_adapter_error. Unlike AdExpired, auction is non-nullable here, so
     * every instance writes both an auction object and an error object.
     */
    data class AdapterError(
        val auction: TelemetryAuctionContext,
        val auctionPayload: String = "",
        val mediatorAttemptPayload: String = "",
        val bidPayload: String = "",
        val error: TelemetryError
    ) : TelemetryMetric("network_call_adapter_error") {
        /**
         * The payload keys (auctionTelemetryPayload, mediatorAttemptTelemetryPayload,
         * bidTelemetryPayload) have the same names in every event that carries them, and each is
         * skipped when its string is empty.
         */
        override fun toJson() = JSONObject().apply {
            put("auction", auction.toJson())
            if (auctionPayload.isNotEmpty()) put("auctionTelemetryPayload", auctionPayload)
            if (mediatorAttemptPayload.isNotEmpty()) put("mediatorAttemptTelemetryPayload", mediatorAttemptPayload)
            if (bidPayload.isNotEmpty()) put("bidTelemetryPayload", bidPayload)
            put("error", error.toJson())
        }
    }

    /**
     * Has no fields beyond the shared context, so with every payload left at its default the JSON
     * is only {"auction": {...}}.
     */
    data class AdapterImpressionBeforeLoad(
        val auction: TelemetryAuctionContext,
        val auctionPayload: String = "",
        val mediatorAttemptPayload: String = "",
        val bidPayload: String = ""
    ) : TelemetryMetric("adapter_impression_before_load") {
        override fun toJson() = JSONObject().apply {
            put("auction", auction.toJson())
            if (auctionPayload.isNotEmpty()) put("auctionTelemetryPayload", auctionPayload)
            if (mediatorAttemptPayload.isNotEmpty()) put("mediatorAttemptTelemetryPayload", mediatorAttemptPayload)
            if (bidPayload.isNotEmpty()) put("bidTelemetryPayload", bidPayload)
        }
    }

    /**
     * reason is a free-form String, always written, even when empty, after the optional payloads.
     */
    data class AdapterDestroyed(
        val auction: TelemetryAuctionContext,
        val auctionPayload: String = "",
        val mediatorAttemptPayload: String = "",
        val bidPayload: String = "",
        val reason: String
    ) : TelemetryMetric("adapter_destroyed") {
        override fun toJson() = JSONObject().apply {
            put("auction", auction.toJson())
            if (auctionPayload.isNotEmpty()) put("auctionTelemetryPayload", auctionPayload)
            if (mediatorAttemptPayload.isNotEmpty()) put("mediatorAttemptTelemetryPayload", mediatorAttemptPayload)
            if (bidPayload.isNotEmpty()) put("bidTelemetryPayload", bidPayload)
            put("reason", reason)
        }
    }

    /**
     * Needs no auction context: only the class name and the nested error are written.
     */
    data class AdapterDiscoveryFailure(
        val className: String,
        val error: TelemetryError
    ) : TelemetryMetric("adapter_discovery_failure") {
        override fun toJson() = JSONObject().apply {
            put("className", className)
            put("error", error.toJson())
        }
    }

    /**
     * duration is written as a plain Long and error is nested only when non-null; the version
     * fields go through putAdapterMetadata.
     */
    data class AdapterInit(
        val adNetwork: String,
        val duration: Long,
        val error: TelemetryError? = null,
        val adapterVersion: String? = null,
        val networkSdkVersion: String? = null,
        val minimumSdkVersion: String? = null,
        val adapterApiVersion: Int? = null,
    ) : TelemetryMetric("network_call_adapter_init") {
        @Throws(JSONException::class)
        override fun toJson(): JSONObject = JSONObject().apply {
            put("adNetwork", adNetwork)
            put("duration", duration)
            error?.let { put("error", it.toJson()) }
            // Positional call, so the argument order must match putAdapterMetadata's parameters;
            // three of them are String?, and a reordering would still compile.
            putAdapterMetadata(adapterVersion, networkSdkVersion, minimumSdkVersion, adapterApiVersion)
        }
    }

    /**
     * Carries only a total duration and an adapter count; no per-network keys are written.
     */
    data class AdapterInitAll(
        val duration: Long,
        val adapterCount: Int,
    ) : TelemetryMetric("adapter_init_all") {
        @Throws(JSONException::class)
        override fun toJson(): JSONObject = JSONObject().apply {
            put("duration", duration)
            put("adapterCount", adapterCount)
        }
    }

    /**
     * Per-adapter init soft timeout.
     */
    data class AdapterInitSoftTimeout(
        val adNetwork: String,
        val duration: Long,
        val adapterVersion: String? = null,
        val networkSdkVersion: String? = null,
        val minimumSdkVersion: String? = null,
        val adapterApiVersion: Int? = null,
    ) : TelemetryMetric("network_call_adapter_init_soft_timeout") {
        /**
         * Same keys as AdapterInit except that there is no error field, reported under its own
         * metric name.
         */
        @Throws(JSONException::class)
        override fun toJson(): JSONObject = JSONObject().apply {
            put("adNetwork", adNetwork)
            put("duration", duration)
            putAdapterMetadata(adapterVersion, networkSdkVersion, minimumSdkVersion, adapterApiVersion)
        }
    }

    /**
     * Same context shape as AdapterError, plus a duration that is always written and an error that
     * is optional instead of required.
     */
    data class AdapterLoad(
        val auction: TelemetryAuctionContext,
        val auctionPayload: String = "",
        val mediatorAttemptPayload: String = "",
        val bidPayload: String = "",
        val duration: Long,
        val error: TelemetryError? = null
    ) : TelemetryMetric("network_call_adapter_load") {
        @Throws(JSONException::class)
        override fun toJson(): JSONObject = JSONObject().apply {
            put("auction", auction.toJson())
            // Payloads are only sent when present
            if (auctionPayload.isNotEmpty()) put("auctionTelemetryPayload", auctionPayload)
            if (mediatorAttemptPayload.isNotEmpty()) put("mediatorAttemptTelemetryPayload", mediatorAttemptPayload)
            if (bidPayload.isNotEmpty()) put("bidTelemetryPayload", bidPayload)
            put("duration", duration)
            error?.let { put("error", it.toJson()) }
        }
    }

    /**
     * Time spent outside of adserver trying to build a bid request
     */
    data class BidToAuction(val duration: Long) : TelemetryMetric("bid_to_auction_latency") {
        /**
         * Only the duration is sent; its unit is whatever the caller measured, since nothing here
         * converts it.
         */
        override fun toJson(): JSONObject {
            return JSONObject().apply {
                put("duration", duration)
            }
        }
    }

    /**
     * Time waited for the adapter to finish initializing before ad load begins (e.g., due to init timeout or explicit waiting)
     */
    data class AdapterLoadWaitedOnInit(val adNetwork: String, val duration: Long, val timedOut: Boolean) : TelemetryMetric("adapter_load_waited_on_init") {
        /**
         * timedOut is always written, so false appears as an explicit value rather than a missing
         * key.
         */
        override fun toJson(): JSONObject {
            return JSONObject().apply {
                put("adNetwork", adNetwork)
                put("duration", duration)
                put("timedOut", timedOut)
            }
        }
    }

    /**
     * Time between the ad markup entering the adapter (i.e., arbiter/mediator) and the ad becoming visible on screen.
     */
    data class AdapterVisible(val auction: TelemetryAuctionContext?, val auctionPayload: String = "", val mediatorAttemptPayload: String = "") : TelemetryMetric("adapter_visible") {
        /**
         * Both auction and payloads may be absent, so auction = null with default payloads
         * serializes to {}.
         */
        override fun toJson(): JSONObject {
            return JSONObject().apply {
                auction?.let { put("auction", it.toJson()) }
                if (auctionPayload.isNotEmpty()) put("auctionTelemetryPayload", auctionPayload)
                if (mediatorAttemptPayload.isNotEmpty()) put("mediatorAttemptTelemetryPayload", mediatorAttemptPayload)
            }
        }
    }

    /**
     * Arbiter request
     */
    data class ArbiterRequest(val http: TelemetryHttp) : TelemetryMetric("network_call_arbiter_req") {
        /**
         * Returns the HTTP description's JSON as is and adds nothing, so the output keys are
         * exactly those TelemetryHttp.toJson produces.
         */
        override fun toJson(): JSONObject {
            return http.toJson()
        }
    }

    /**
     * Mediation bid request
     */
    data class BidRequest(val http: TelemetryHttp, val auction: TelemetryAuctionContext?, val mediatorAttemptPayload: String = "") : TelemetryMetric("network_call_bid_req") {
        override fun toJson(): JSONObject {
            // Adds auction and the mediator payload onto the object http.toJson returns;
            // JSONObject.put replaces an existing key, so these entries win if that JSON already
            // held the same names.
            return http.toJson().apply {
                auction?.let { put("auction", it.toJson()) }
                if (mediatorAttemptPayload.isNotEmpty()) put("mediatorAttemptTelemetryPayload", mediatorAttemptPayload)
            }
        }
    }

    /**
     * Banner refresh
     */
    data class BannerRefresh(val duration: Long) : TelemetryMetric("method_banner_refresh") {
        /**
         * Duration-only event; the same {"duration": n} shape as BidToAuction under a different
         * name.
         */
        override fun toJson(): JSONObject {
            return JSONObject().apply {
                put("duration", duration)
            }
        }
    }

    /**
     * Whenever device app lifecycle changes
     */
    data class AppLifecycleTransition(val foregrounded: Boolean) : TelemetryMetric("app_lifecycle_transition") {
        override fun toJson(): JSONObject {
            return JSONObject().apply {
                // The Boolean goes out as a reason string, true as "foregrounded" and false as
                // "backgrounded"; no key carries the raw Boolean.
                put("reason", if (foregrounded) "foregrounded" else "backgrounded")
            }
        }
    }

    /**
     * Same JSON shape as AdapterInitAll (duration and adapterCount), so the two are told apart
     * only by metric name.
     */
    data class BidTokenCollectionAll(
        val duration: Long,
        val adapterCount: Int,
    ) : TelemetryMetric("bid_token_collection_all") {
        @Throws(JSONException::class)
        override fun toJson(): JSONObject {
            val json = JSONObject()
            json.put("duration", duration)
            json.put("adapterCount", adapterCount)
            return json
        }
    }

    /**
     * Same keys as AdapterInit: adNetwork and duration always, error when non-null, then the
     * adapter metadata.
     */
    data class BidTokenCollection(
        val adNetwork: String,
        val duration: Long,
        val error: TelemetryError? = null,
        val adapterVersion: String? = null,
        val networkSdkVersion: String? = null,
        val minimumSdkVersion: String? = null,
        val adapterApiVersion: Int? = null,
    ) : TelemetryMetric("network_call_bid_token") {
        @Throws(JSONException::class)
        override fun toJson(): JSONObject {
            val json = JSONObject()

            json.put("adNetwork", adNetwork)
            json.put("duration", duration)

            // A null error adds no key at all; no explicit null is written.
            error?.let {
                json.put("error", it.toJson())
            }

            json.putAdapterMetadata(adapterVersion, networkSdkVersion, minimumSdkVersion, adapterApiVersion)

            return json
        }
    }

    /**
     * Reports a cached bid that was reused for an auction.
     */
    internal data class CachedBidReused(
        val auction: TelemetryAuctionContext?,
        val auctionPayload: String = "",
        val bidPayload: String = "",
        val bidAgeMs: Long,
    ) : TelemetryMetric("cached_bid_reused") {
        /**
         * bidAgeMs is always written; auction and payloads follow the shared optional rules, and
         * this event has no mediator payload field.
         */
        @Throws(JSONException::class)
        override fun toJson(): JSONObject {
            val json = JSONObject()
            auction?.let { json.put("auction", it.toJson()) }
            if (auctionPayload.isNotEmpty()) json.put("auctionTelemetryPayload", auctionPayload)
            if (bidPayload.isNotEmpty()) json.put("bidTelemetryPayload", bidPayload)
            json.put("bidAgeMs", bidAgeMs)
            return json
        }
    }

    /**
     * Reports a cached bid that was dropped. [reason] is sent as its flat code;
     * [errorCode] is sent only when set.
     */
    internal data class CachedBidDropped(
        val auction: TelemetryAuctionContext?,
        val auctionPayload: String = "",
        val bidPayload: String = "",
        val reason: Reason,
        val errorCode: Int? = null,
        val bidAgeMs: Long,
    ) : TelemetryMetric("cached_bid_dropped") {
        /**
         * reason goes out as its code; errorCode is left out only when null, so 0 is still
         * written. Example: reason = FormatMismatch, errorCode = null, bidAgeMs = 1200, auction =
         * null and empty payloads give {"reason":"format_mismatch","bidAgeMs":1200}.
         */
        @Throws(JSONException::class)
        override fun toJson(): JSONObject {
            val json = JSONObject()
            auction?.let { json.put("auction", it.toJson()) }
            if (auctionPayload.isNotEmpty()) json.put("auctionTelemetryPayload", auctionPayload)
            if (bidPayload.isNotEmpty()) json.put("bidTelemetryPayload", bidPayload)
            json.put("reason", reason.code)
            errorCode?.let { json.put("errorCode", it) }
            json.put("bidAgeMs", bidAgeMs)
            return json
        }

        /**
         * The codes, not the constant names, are what gets serialized; two constants sharing one
         * code would be indistinguishable in the output.
         */
        internal enum class Reason(val code: String) {
            Expired("expired"),
            Unreadable("unreadable"),
            FormatMismatch("format_mismatch"),
            Unparseable("unparseable"),
            GuardedNetwork("guarded_network"),
            ClockRewound("clock_rewound"),
            UntrustedClock("untrusted_clock"),
            LoadFailed("load_failed"),
        }
    }

    /**
     * The six Create* events share one shape, {"duration": n}, and differ only by metric name;
     * another format needs its own subclass here, since subclasses of a sealed class must be
     * declared in the same package and module.
     */
    data class CreateInterstitial(val duration: Long) : TelemetryMetric("method_create_interstitial") {

        override fun toJson() = JSONObject().apply {
            put("duration", duration)
        }
    }

    data class CreateRewarded(val duration: Long) : TelemetryMetric("method_create_rewarded") {

        override fun toJson() = JSONObject().apply {
            put("duration", duration)
        }

    }

    data class CreateBanner(val duration: Long) : TelemetryMetric("method_create_banner") {

        override fun toJson() = JSONObject().apply {
            put("duration", duration)
        }

    }

    data class CreateMrec(val duration: Long) : TelemetryMetric("method_create_mrec") {

        override fun toJson() = JSONObject().apply {
            put("duration", duration)
        }

    }

    data class CreateAppOpen(val duration: Long) : TelemetryMetric("method_create_app_open") {

        override fun toJson() = JSONObject().apply {
            put("duration", duration)
        }

    }

    data class CreateNative(val duration: Long) : TelemetryMetric("method_create_native") {

        override fun toJson() = JSONObject().apply {
            put("duration", duration)
        }

    }

    /**
     * Reported when a config revision is applied. [revisionVersion] and [revisionHash] are
     * optional and only written when present.
     */
    data class ConfigApplied(
        val source: String,
        val result: String,
        val generation: Int,
        val revisionVersion: Long?,
        val revisionHash: String?,
        val hotChanged: List<String>,
    ) : TelemetryMetric("config_applied") {

        /**
         * revisionVersion and revisionHash go out under the short keys v and h. hotChanged becomes
         * a JSON array in list order, and an empty list still writes "hotChanged":[]. Example:
         * generation 4, revisionVersion 12, revisionHash null, hotChanged ["a","b"] give
         * generation 4, v 12, no h, and hotChanged ["a","b"].
         */
        override fun toJson() = JSONObject().apply {
            put("source", source)
            put("result", result)
            put("generation", generation)
            revisionVersion?.let { put("v", it) }
            revisionHash?.let { put("h", it) }
            put("hotChanged", JSONArray(hotChanged))
        }
    }

    /** Reported under the same metric name as [ConfigApplied], with result `rejected` and a [cause]. */
    data class ConfigCandidateRejected(
        val source: String,
        val cause: String,
    ) : TelemetryMetric("config_applied") {

        /**
         * result is fixed to "rejected", and generation, v, h and hotChanged are absent, so
         * anything reading config_applied gets two different shapes under one name.
         */
        override fun toJson() = JSONObject().apply {
            put("source", source)
            put("result", "rejected")
            put("cause", cause)
        }
    }

    /**
     * Reported when an applied revision changed cold-only knobs. Carries only the changed
     * knob *names*, no values.
     */
    data class ConfigDrift(
        val coldChanged: List<String>,
        val generation: Int,
    ) : TelemetryMetric("config_drift") {

        /**
         * An empty coldChanged still serializes as an empty array instead of being omitted.
         */
        override fun toJson() = JSONObject().apply {
            put("coldChanged", JSONArray(coldChanged))
            put("generation", generation)
        }
    }

    /**
     * Fires when the Fill Manager can no longer join the publisher to an auction.
     *
     * Two flavors:
     * - **Button-Joined** - auction still has a [TelemetryMetric.ButtonJoinedToAuction] in flight
     * - **Auction-Gated** - auction resolved before the publisher could join (typically auction shortfall)
     */
    data class PublisherOrphaned(
        val auctionId: String,
        val adFormat: AdType,
        val reasonCode: String,
        val reasonText: String?,
        val blockedBidCount: Int,
        val buttonJoined: Boolean
    ) : TelemetryMetric("publisher_orphaned") {
        /**
         * auctionId, reasonCode, blockedBidCount and buttonJoined are always present. reasonText
         * is left out only when null, so an empty reasonText is still written, unlike the payload
         * strings elsewhere. adFormat is written as adFormat.name.
         */
        override fun toJson(): JSONObject = JSONObject().apply {
            put("auctionId", auctionId)
            put("adFormat", adFormat.name)
            put("reasonCode", reasonCode)
            reasonText?.let { put("reasonText", it) }
            put("blockedBidCount", blockedBidCount)
            put("buttonJoined", buttonJoined)
        }
    }

    /**
     * Reports an adopted fill. Empty payloads are left out of the JSON.
     */
    data class FillAdopted(
        val auction: TelemetryAuctionContext,
        val auctionPayload: String = "",
        val mediatorAttemptPayload: String = "",
        val bidPayload: String = ""
    ) : TelemetryMetric("fill_adopted") {

        @Throws(JSONException::class)
        override fun toJson(): JSONObject {
            val json = JSONObject()
            // auction is non-nullable in this event, so its object is always written.
            json.put("auction", auction.toJson())
            if (auctionPayload.isNotEmpty()) {
                json.put("auctionTelemetryPayload", auctionPayload)
            }
            if (mediatorAttemptPayload.isNotEmpty()) {
                json.put("mediatorAttemptTelemetryPayload", mediatorAttemptPayload)
            }
            if (bidPayload.isNotEmpty()) {
                json.put("bidTelemetryPayload", bidPayload)
            }
            return json
        }
    }

    /**
     * Reports a deposited fill. Empty payloads are left out of the JSON.
     */
    data class FillDeposited(
        val auction: TelemetryAuctionContext,
        val auctionPayload: String = "",
        val mediatorAttemptPayload: String = "",
        val bidPayload: String = "",
        val inFlight: Boolean = false
    ) : TelemetryMetric("fill_deposited") {

        @Throws(JSONException::class)
        override fun toJson(): JSONObject {
            val json = JSONObject()
            json.put("auction", auction.toJson())
            if (auctionPayload.isNotEmpty()) {
                json.put("auctionTelemetryPayload", auctionPayload)
            }
            if (mediatorAttemptPayload.isNotEmpty()) {
                json.put("mediatorAttemptTelemetryPayload", mediatorAttemptPayload)
            }
            if (bidPayload.isNotEmpty()) {
                json.put("bidTelemetryPayload", bidPayload)
            }
            // inFlight is always written, false by default, while the payloads before it may be
            // missing.
            json.put("inFlight", inFlight)
            return json
        }
    }

    /**
     * Reports a reload attempt for an expired ad.
     */
    data class ExpiredAdReload(
        val auction: TelemetryAuctionContext?,
        val auctionPayload: String = "",
        val bidPayload: String = "",
        val mediatorAttemptPayload: String = "",
        val outcome: Outcome,
        val attempt: Int,
        val publisherJoined: Boolean,
        val skipReason: SkipReason? = null,
        val expiredAuctionId: String
    ) : TelemetryMetric("expired_ad_reload") {

        /**
         * auction is written when non-null, payloads when non-empty and skipReason when non-null;
         * outcome, attempt, publisherJoined and expiredAuctionId are always written. Example:
         * outcome = Skipped, skipReason = Showing, attempt = 2 write "skipped", "showing" and 2.
         * The code does not tie skipReason to outcome, so both are sent whenever both are set.
         */
        @Throws(JSONException::class)
        override fun toJson(): JSONObject {
            val json = JSONObject()
            if (auction != null) {
                json.put("auction", auction.toJson())
            }
            if (auctionPayload.isNotEmpty()) {
                json.put("auctionTelemetryPayload", auctionPayload)
            }
            if (bidPayload.isNotEmpty()) {
                json.put("bidTelemetryPayload", bidPayload)
            }
            if (mediatorAttemptPayload.isNotEmpty()) {
                json.put("mediatorAttemptTelemetryPayload", mediatorAttemptPayload)
            }
            json.put("outcome", outcome.code)
            json.put("attempt", attempt)
            json.put("publisherJoined", publisherJoined)
            if (skipReason != null) {
                json.put("skipReason", skipReason.code)
            }
            // Written even when empty, unlike recoveryAuctionId in ShowRecovery, which is skipped
            // when empty.
            json.put("expiredAuctionId", expiredAuctionId)
            return json
        }

        /**
         * Each code is the string written under outcome.
         */
        enum class Outcome(val code: String) {
            Filled("filled"),
            Failed("failed"),
            Cancelled("cancelled"),
            Skipped("skipped"),
            Deferred("deferred")
        }

        /**
         * Each code is the string written under skipReason; the value is optional and is only
         * written when set.
         */
        enum class SkipReason(val code: String) {
            Disabled("disabled"),
            LoadInFlight("load_in_flight"),
            Destroyed("destroyed"),
            Showing("showing"),
            Idle("idle")
        }
    }

    /**
     * Same context shape as AdapterDestroyed: a non-null auction, optional payloads, and a reason
     * that is always written.
     */
    data class FillExpiredUncommitted(
        val auction: TelemetryAuctionContext,
        val auctionPayload: String = "",
        val mediatorAttemptPayload: String = "",
        val bidPayload: String = "",
        val reason: String
    ) : TelemetryMetric("fill_expired_uncommitted") {

        override fun toJson(): JSONObject = JSONObject().apply {
            put("auction", auction.toJson())
            if (auctionPayload.isNotEmpty()) put("auctionTelemetryPayload", auctionPayload)
            if (mediatorAttemptPayload.isNotEmpty()) put(
                "mediatorAttemptTelemetryPayload",
                mediatorAttemptPayload
            )
            if (bidPayload.isNotEmpty()) put("bidTelemetryPayload", bidPayload)
            put("reason", reason)
        }
    }

    /**
     * Reported as ad_revenue_listener_error with className and the nested error only; there is no
     * auction context.
     */
    data class GlobalAdRevenueListenerError(val className: String, val error: TelemetryError) :
        TelemetryMetric("ad_revenue_listener_error") {
        override fun toJson(): JSONObject = JSONObject().apply {
            put("className", className)
            put("error", error.toJson())
        }
    }

    /**
     * This object and the four Load* objects after it carry no data: each is a data object with a
     * single instance and serializes to {}, so the metric name is the whole message.
     */
    data object LoadQueuedWhileShowing : TelemetryMetric("load_queued_while_showing") {
        override fun toJson(): JSONObject = JSONObject()
    }

    data object LoadRejectedAutoRefresh : TelemetryMetric("load_rejected_autorefresh") {
        override fun toJson(): JSONObject = JSONObject()
    }

    data object LoadRejectedConcurrency : TelemetryMetric("load_rejected_concurrency") {
        override fun toJson(): JSONObject = JSONObject()
    }

    data object LoadRejectedInflight : TelemetryMetric("load_rejected_inflight") {
        override fun toJson(): JSONObject = JSONObject()
    }

    data object LoadServedCached : TelemetryMetric("load_served_cached") {
        override fun toJson(): JSONObject = JSONObject()
    }

    /**
     * Duration-only event, with the same shape as BidToAuction.
     */
    data class LoadToBid(val duration: Long) : TelemetryMetric("ad_load_to_bid_latency") {
        override fun toJson(): JSONObject = JSONObject().apply {
            put("duration", duration)
        }
    }

    /**
     * providerId is sent under the key reason, and dnsFilteredReason is wrapped as {"errorCause":
     * ...} under error; both are skipped when null or empty. Example: host "h", duration 30,
     * providerId null, dnsFilteredReason "x" give
     * {"host":"h","duration":30,"error":{"errorCause":"x"}}.
     */
    data class InitHostPinUsed(
        val host: String,
        val duration: Long,
        val providerId: String? = null,
        val dnsFilteredReason: String? = null
    ) : TelemetryMetric("pinned_lookup_used") {
        override fun toJson() = JSONObject().apply {
            put("host", host)
            put("duration", duration)
            if (!providerId.isNullOrEmpty()) put("reason", providerId)
            if (!dnsFilteredReason.isNullOrEmpty()) put(
                "error",
                JSONObject().put("errorCause", dnsFilteredReason)
            )
        }
    }

    internal data class MethodArbiter(
        val duration: Long
    ) : TelemetryMetric("method_arbiter") {
        override fun toJson(): JSONObject = JSONObject().apply {
            put("duration", duration)
        }
    }

    /**
     * Same shape as AdapterInitAll, with mediatorCount in place of adapterCount.
     */
    internal data class MediatorInitAll(
        val duration: Long,
        val mediatorCount: Int,
    ) : TelemetryMetric("mediator_init_all") {
        override fun toJson(): JSONObject = JSONObject().apply {
            put("duration", duration)
            put("mediatorCount", mediatorCount)
        }
    }

    internal data class MediatorInit(
        val mediatorName: String,
        val duration: Long,
        val error: TelemetryError? = null,
        val mediatorVersion: String? = null,
        val mediatorSdkVersion: String? = null,
        val minimumSdkVersion: String? = null,
        val mediatorApiVersion: Int? = null,
    ) : TelemetryMetric("network_call_mediator_init") {
        /**
         * Writes each version field itself, with its own null check and mediator-specific keys,
         * instead of calling putAdapterMetadata; a null field leaves its key out.
         */
        override fun toJson(): JSONObject = JSONObject().apply {
            put("mediatorName", mediatorName)
            put("duration", duration)
            error?.let { put("error", it.toJson()) }
            mediatorVersion?.let { put("mediatorVersion", it) }
            mediatorSdkVersion?.let { put("mediatorSdkVersion", it) }
            minimumSdkVersion?.let { put("minimumSdkVersion", it) }
            mediatorApiVersion?.let { put("mediatorApiVersion", it) }
        }
    }

    /**
     * Same shape as AdapterDiscoveryFailure (className and error), under a mediator-specific
     * metric name.
     */
    internal data class MediatorDiscoveryFailure(
        val className: String,
        val error: TelemetryError,
    ) : TelemetryMetric("mediator_discovery_failure") {
        override fun toJson(): JSONObject = JSONObject().apply {
            put("className", className)
            put("error", error.toJson())
        }
    }

    internal data class MediatorCompatibilityFailure(
        val mediatorName: String,
        val error: TelemetryError,
        val mediatorVersion: String? = null,
        val mediatorSdkVersion: String? = null,
        val minimumSdkVersion: String? = null,
        val mediatorApiVersion: Int? = null,
    ) : TelemetryMetric("mediator_compatibility_failure") {
        /**
         * mediatorName and error are always present; the version keys follow the same
         * null-skipping as MediatorInit.
         */
        override fun toJson(): JSONObject = JSONObject().apply {
            put("mediatorName", mediatorName)
            put("error", error.toJson())
            mediatorVersion?.let { put("mediatorVersion", it) }
            mediatorSdkVersion?.let { put("mediatorSdkVersion", it) }
            minimumSdkVersion?.let { put("minimumSdkVersion", it) }
            mediatorApiVersion?.let { put("mediatorApiVersion", it) }
        }
    }

    /**
     * PreloadStarted, PreloadCommitted and PreloadExpiredUnused carry no data; like the Load*
     * objects, each serializes to {}.
     */
    data object PreloadStarted : TelemetryMetric("preload_started") {
        override fun toJson(): JSONObject = JSONObject()
    }

    data object PreloadCommitted : TelemetryMetric("preload_committed") {
        override fun toJson(): JSONObject = JSONObject()
    }

    data object PreloadExpiredUnused : TelemetryMetric("preload_expired_unused") {
        override fun toJson(): JSONObject = JSONObject()
    }

    /**
     * reason is always written, even when empty.
     */
    data class PreloadSkipped(
        val reason: String,
    ) : TelemetryMetric("preload_skipped") {
        override fun toJson(): JSONObject = JSONObject().apply {
            put("reason", reason)
        }
    }

    data class PreloadDisabled(
        val commitRate: Double,
    ) : TelemetryMetric("preload_disabled") {
        /**
         * JSONObject.put rejects NaN and infinite Doubles with JSONException, so a commitRate
         * computed as 0.0 / 0.0 makes toJson throw instead of writing the key.
         */
        override fun toJson(): JSONObject = JSONObject().apply {
            put("commitRate", commitRate)
        }
    }

    /**
     * Internal metric for SDK-side method invocation telemetry.
     * Payload fields:
     * - `duration`
     * - `auction` (optional, nested)
     * - `auctionTelemetryPayload` (optional)
     * - `mediatorAttemptTelemetryPayload` (optional)
     * - `error` (optional)
     */
    data class MethodLoad(
        val duration: Long,
        val auction: TelemetryAuctionContext? = null,
        val auctionPayload: String = "",
        val mediatorAttemptPayload: String = "",
        val error: TelemetryError? = null,
        val configPayload: String? = null,
    ) : TelemetryMetric("method_load") {
        override fun toJson(): JSONObject = JSONObject().apply {
            put("duration", duration)
            if (auction != null) put("auction", auction.toJson())
            if (auctionPayload.isNotEmpty()) put("auctionTelemetryPayload", auctionPayload)
            if (mediatorAttemptPayload.isNotEmpty()) put("mediatorAttemptTelemetryPayload", mediatorAttemptPayload)
            if (error != null) put("error", error.toJson())
        }
    }

    /**
     * Internal metric for SDK-side method invocation telemetry.
     * Payload fields:
     * - `duration`
     * - `auction` (optional, nested)
     * - `auctionTelemetryPayload` (optional)
     * - `mediatorAttemptTelemetryPayload` (optional)
     * - `error` (optional)
     */
    data class MethodShow(
        val duration: Long,
        val auction: TelemetryAuctionContext? = null,
        val auctionPayload: String = "",
        val mediatorAttemptPayload: String = "",
        val error: TelemetryError? = null,
    ) : TelemetryMetric("method_show") {
        /**
         * Serializes the same way as MethodLoad: duration always, auction and error when non-null,
         * payloads when non-empty, under method_show.
         */
        override fun toJson(): JSONObject = JSONObject().apply {
            put("duration", duration)
            if (auction != null) put("auction", auction.toJson())
            if (auctionPayload.isNotEmpty()) put("auctionTelemetryPayload", auctionPayload)
            if (mediatorAttemptPayload.isNotEmpty()) put("mediatorAttemptTelemetryPayload", mediatorAttemptPayload)
            if (error != null) put("error", error.toJson())
        }
    }

    /**
     * This object and the four Set* objects after it have no fields, so each serializes to {} and
     * no value from the setter call is sent.
     */
    data object SetHasUserConsent : TelemetryMetric("method_set_has_user_consent") {
        override fun toJson() = JSONObject()
    }

    data object SetDoNotSell : TelemetryMetric("method_set_do_not_sell") {
        override fun toJson() = JSONObject()
    }

    data object SetUserKeyValues : TelemetryMetric("method_set_user_key_values") {
        override fun toJson() = JSONObject()
    }

    data object SetHashedUserId : TelemetryMetric("method_set_hashed_user_id") {
        override fun toJson() = JSONObject()
    }

    data object SetAppKeyValues : TelemetryMetric("method_set_app_key_values") {
        override fun toJson() = JSONObject()
    }

    /**
     * duration is always written; error is nested only when non-null.
     */
    data class SdkInit(
        val duration: Long,
        val error: TelemetryError? = null
    ) : TelemetryMetric("method_init") {
        @Throws(JSONException::class)
        override fun toJson() = JSONObject().apply {
            put("duration", duration)
            error?.let { put("error", it.toJson()) }
        }
    }

    data class SdkInitRequest(
        val http: TelemetryHttp
    ) : TelemetryMetric("network_call_sdk_init_req") {
        /**
         * Like ArbiterRequest, it returns the HTTP description's JSON with nothing added.
         */
        @Throws(JSONException::class)
        override fun toJson(): JSONObject = http.toJson()
    }

    /**
     * The metric name is not fixed here: metricName goes straight to the base constructor, so this
     * one class can report under any name the caller passes.
     */
    data class RendererError(
        val rendererContext: RendererTelemetryContext,
        val metricName: String,
        val reason: String? = null,
        val errorDomain: String? = null,
        val errorCode: Int? = null,
        val value: Long? = null,
    ) : TelemetryMetric(metricName) {
        @Throws(JSONException::class)
        override fun toJson() = JSONObject().apply {
            // The renderer object comes from rendererContext.toRendererJson, not from a toJson
            // method.
            put("renderer", rendererContext.toRendererJson())
            reason?.let { put("reason", it) }
            // value is written under the key duration, and only when non-null.
            value?.let { put("duration", it) }

            // The nested error object is built only when domain or code is set. Example:
            // errorDomain = null, errorCode = 7 give "error":{"code":7}; both null give no error
            // key.
            if (errorDomain != null || errorCode != null) {
                val error = JSONObject().apply {
                    errorDomain?.let { put("domain", it) }
                    errorCode?.let { put("code", it) }
                }
                put("error", error)
            }
        }
    }

    /**
     * Duration-only event, with the same shape as the other single-duration metrics.
     */
    data class TimeToFirstAd(val duration: Long) : TelemetryMetric("network_call_time_to_first_ad") {
        override fun toJson() = JSONObject().apply { put("duration", duration) }
    }

    /**
     * TokenStoreHit, TokenStoreMiss and TokenStoreStale share one shape, {"adNetwork": name}, and
     * are told apart only by metric name.
     */
    data class TokenStoreHit(val adNetwork: String) : TelemetryMetric("token_store_hit") {
        override fun toJson() = JSONObject().apply { put("adNetwork", adNetwork) }
    }

    data class TokenStoreMiss(val adNetwork: String) : TelemetryMetric("token_store_miss") {
        override fun toJson() = JSONObject().apply { put("adNetwork", adNetwork) }
    }

    data class TokenStoreStale(val adNetwork: String) : TelemetryMetric("token_store_stale") {
        override fun toJson() = JSONObject().apply { put("adNetwork", adNetwork) }
    }

    /**
     * Every context field is optional here, and auction defaults to null; duration is the only key
     * always present.
     */
    data class ShowStallRecovered(
        val auction: TelemetryAuctionContext? = null,
        val auctionPayload: String = "",
        val bidPayload: String = "",
        val mediatorAttemptPayload: String = "",
        val duration: Long,
    ) : TelemetryMetric("show_stall_recovered") {
        override fun toJson() = JSONObject().apply {
            auction?.let { put("auction", it.toJson()) }
            if (auctionPayload.isNotEmpty()) put("auctionTelemetryPayload", auctionPayload)
            if (bidPayload.isNotEmpty()) put("bidTelemetryPayload", bidPayload)
            if (mediatorAttemptPayload.isNotEmpty()) put("mediatorAttemptTelemetryPayload", mediatorAttemptPayload)
            put("duration", duration)
        }
    }

    data class ShowRecovery(
        val auction: TelemetryAuctionContext?,
        val auctionPayload: String = "",
        val bidPayload: String = "",
        val mediatorAttemptPayload: String = "",
        val outcome: Outcome,
        val duration: Long,
        val source: Source,
        val error: TelemetryError? = null,
        val recoveryAuctionId: String = "",
    ) : TelemetryMetric("show_recovery") {

        /**
         * Each code is the string written under outcome.
         */
        enum class Outcome(val code: String) {
            Shown("shown"),
            TimedOut("timed_out"),
            Failed("failed"),
            Backgrounded("backgrounded"),
            Destroyed("destroyed"),
        }

        /**
         * Each code is the string written under source.
         */
        enum class Source(val code: String) {
            Auction("auction"),
            ExpiredReload("expired_reload"),
        }

        /**
         * outcome, duration and source are always written, error when non-null, and
         * recoveryAuctionId only when non-empty, which is also its default. Example: outcome =
         * TimedOut, source = ExpiredReload, duration 5000, with no error and no recovery id, give
         * "timed_out", 5000 and "expired_reload", plus any context that is present.
         */
        override fun toJson() = JSONObject().apply {
            auction?.let { put("auction", it.toJson()) }
            if (auctionPayload.isNotEmpty()) put("auctionTelemetryPayload", auctionPayload)
            if (bidPayload.isNotEmpty()) put("bidTelemetryPayload", bidPayload)
            if (mediatorAttemptPayload.isNotEmpty()) put("mediatorAttemptTelemetryPayload", mediatorAttemptPayload)
            put("outcome", outcome.code)
            put("duration", duration)
            put("source", source.code)
            error?.let { put("error", it.toJson()) }
            if (recoveryAuctionId.isNotEmpty()) put("recoveryAuctionId", recoveryAuctionId)
        }
    }
}
