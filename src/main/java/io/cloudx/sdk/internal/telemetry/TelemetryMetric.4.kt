package io.cloudx.sdk.internal.telemetry

import org.json.JSONObject

// region Metrics

sealed class TelemetryMetric(val tag: String) {

    /**
     * Each subclass builds the body that goes with its tag; the tag itself is not written into
     * this object.
     */
    abstract fun toJson(): JSONObject

    /**
     * Time spent outside of adserver trying to build a bid request
     */
    data class BidToAuction(val duration: Long) : TelemetryMetric("bid_to_auction_latency") {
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
         * timedOut tells a wait ended by the init timeout from one where init finished first;
         * duration is sent either way.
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
         * Null auction and empty payload strings are left out of the object rather than written as
         * null or "", so a metric built with only defaults serializes to {}.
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
         * The object from http.toJson() is returned as is, so this metric carries only the HTTP
         * fields.
         */
        override fun toJson(): JSONObject {
            return http.toJson()
        }
    }

    /**
     * Mediation bid request
     */
    data class BidRequest(val http: TelemetryHttp, val auction: TelemetryAuctionContext?, val mediatorAttemptPayload: String = "") : TelemetryMetric("network_call_bid_req") {
        /**
         * Auction and mediator payload are added onto the object from http.toJson(), so a key of
         * the same name there is overwritten here.
         */
        override fun toJson(): JSONObject {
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
                // The boolean is sent as a string reason, e.g. true gives
                // {"reason":"foregrounded"}.
                put("reason", if (foregrounded) "foregrounded" else "backgrounded")
            }
        }
    }
}

// endregion
