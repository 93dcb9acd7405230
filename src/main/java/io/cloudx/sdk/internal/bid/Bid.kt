package io.cloudx.sdk.internal.bid

import android.os.Bundle
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.renderer.CreativeType
import org.json.JSONObject
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Parsed in-memory representation of one auction bid candidate.
 *
 * The network placement ID is taken from [adapterExtras] (`placement_id`).
 */
internal data class Bid(
    val id: String,
    val adm: String,
    val revenue: Double,
    val adNetwork: AdNetwork,
    val rank: Int,
    val adapterExtras: Bundle,
    val rawJson: JSONObject?,
    val exp: Long? = null,
    val creativeType: CreativeType? = null,
    val playerConfig: PlayerConfig? = null,
    val dealId: String? = null,
    val creativeId: String? = null,
    val roundId: String? = null,
    val lineItemId: String? = null,
    val bidPayload: String = "",
    val arbiterBidPayload: String? = null,
    val mtype: OpenRtbMarkupType? = null,
    /**
     * Raw network label, falling back to the canonical name of [adNetwork].
     */
    val networkNameRaw: String = adNetwork.networkName,
    /**
     * Advertiser domains; null when absent.
     */
    val adomain: List<String>? = null,
    val invalidWaterfallSelection: Boolean = false,
    val cacheable: Boolean = false,
) {
    /**
     * Falls back to DEFAULT_BID_TTL only when exp is null; exp is read as seconds, so exp = 300
     * gives a five-minute lifetime and exp = 0 gives zero.
     */
    val effectiveTtl: Duration
        get() = exp?.toDuration(DurationUnit.SECONDS) ?: DEFAULT_BID_TTL

    /**
     * Null when adapterExtras holds no "placement_id" string.
     */
    val networkPlacement: String?
        get() = adapterExtras.getString("placement_id")

}
