@file:JvmName("CloudXAdDtoKt")

package io.cloudx.sdk.internal

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.internal.bid.BidContext

/**
 * Default mediatorName for every CloudXAdDto, and the value toCloudXAd sets explicitly.
 */
internal const val CLOUDX_MEDIATOR_NAME = "cloudx"

/** The `revenue_precision` reported for ads served under CloudX test mode. */
internal const val TEST_MODE_REVENUE_PRECISION = "undefined"

/**
 * Builds the CloudX-internal metadata ([CloudXAd.adValues]) carried on a winning ad:
 * the raw auction and bid payloads, the arbiter payloads, and the price source.
 *
 * Empty auction and bid payloads are left out, as are blank arbiter payloads and a blank
 * price source.
 */
internal fun cloudXAdValues(
    auctionPayload: String = "",
    bidPayload: String = "",
    arbiterAuctionPayload: String? = null,
    arbiterBidPayload: String? = null,
    priceSource: String? = null,
): Map<String, String> = buildMap {
    // The auction and bid payloads default to an empty string, so only emptiness marks them
    // absent; a whitespace-only payload is still stored, unlike the nullable values below.
    auctionPayload.takeIf { it.isNotEmpty() }?.let { put("auction_payload", it) }
    bidPayload.takeIf { it.isNotEmpty() }?.let { put("bid_payload", it) }
    // Null, empty and whitespace-only arbiter payloads and price sources are all dropped, so a
    // missing key means "no value" and a present key is never blank.
    arbiterAuctionPayload?.takeIf { it.isNotBlank() }?.let { put("arbiter_auction_payload", it) }
    arbiterBidPayload?.takeIf { it.isNotBlank() }?.let { put("arbiter_bid_payload", it) }
    priceSource?.takeIf { it.isNotBlank() }?.let { put("price_source", it) }
}

/**
 * Builds the [CloudXAd] for this bid context: the winning ad's identity, revenue and network
 * details plus its `adValues` (raw payloads, arbiter payloads and, for AppLovin waterfall bids,
 * the adapter's price source).
 *
 * @param adFormat the format the caller loaded the ad under.
 * @param placement the caller-supplied placement tag.
 */
internal fun BidContext.toCloudXAd(adFormat: CloudXAdFormat, placement: String? = null): CloudXAd =
    CloudXAdDto(
        adFormat = adFormat,
        adUnitId = adUnitId,
        placement = placement,
        networkName = bid.networkNameRaw,
        networkPlacement = bid.networkPlacement,
        revenue = revenue,
        mediatorName = CLOUDX_MEDIATOR_NAME,
        mediatorAdUnitId = adUnitId,
        adValues = cloudXAdValues(
            auctionPayload = auctionPayload,
            bidPayload = bidPayload,
            arbiterAuctionPayload = arbiterAuctionPayload,
            arbiterBidPayload = arbiterBidPayload,
            priceSource = if (bid.adNetwork == AdNetwork.AppLovinWaterfall) {
                // Only AppLovin waterfall bids carry a price source; it comes from the adapter's
                // extras, and a missing or blank value leaves the key out of adValues.
                bid.adapterExtras.getString("price_source")
            } else {
                // Every other network reports no price source, so "price_source" never appears for
                // them.
                null
            },
        ),
        creativeId = bid.creativeId,
    )

/** Copy of this ad as a [CloudXAdDto]. */
internal fun CloudXAd.toDto(): CloudXAd = CloudXAdDto(
    adFormat = adFormat,
    adUnitId = adUnitId,
    placement = placement,
    networkName = networkName,
    networkPlacement = networkPlacement,
    revenue = revenue,
    revenuePrecision = revenuePrecision,
    mediatorName = mediatorName,
    mediatorAdUnitId = mediatorAdUnitId,
    nativeAd = nativeAd,
    adValues = adValues,
    creativeId = creativeId,
    adSize = adSize,
)

/** Copy of this ad carrying [nativeAd]. */
internal fun CloudXAd.withNativeAd(nativeAd: CloudXNativeAd?): CloudXAd = CloudXAdDto(
    adFormat = adFormat,
    adUnitId = adUnitId,
    placement = placement,
    networkName = networkName,
    networkPlacement = networkPlacement,
    revenue = revenue,
    revenuePrecision = revenuePrecision,
    mediatorName = mediatorName,
    mediatorAdUnitId = mediatorAdUnitId,
    nativeAd = nativeAd,
    adValues = adValues,
    creativeId = creativeId,
    adSize = adSize,
)

/** Copy of this ad carrying [placement]. */
internal fun CloudXAd.withPlacement(placement: String?): CloudXAd = CloudXAdDto(
    adFormat = adFormat,
    adUnitId = adUnitId,
    placement = placement,
    networkName = networkName,
    networkPlacement = networkPlacement,
    revenue = revenue,
    revenuePrecision = revenuePrecision,
    mediatorName = mediatorName,
    mediatorAdUnitId = mediatorAdUnitId,
    nativeAd = nativeAd,
    adValues = adValues,
    creativeId = creativeId,
    adSize = adSize,
)

/**
 * Copy of this ad reported under CloudX test mode: the revenue is set to `0.0` and the precision
 * to [TEST_MODE_REVENUE_PRECISION].
 *
 * Everything else (identity, networks, creative metadata, native content, ad size) is preserved.
 */
internal fun CloudXAd.withTestModeRevenue(): CloudXAd = CloudXAdDto(
    adFormat = adFormat,
    adUnitId = adUnitId,
    placement = placement,
    networkName = networkName,
    networkPlacement = networkPlacement,
    revenue = 0.0,
    revenuePrecision = TEST_MODE_REVENUE_PRECISION,
    mediatorName = mediatorName,
    mediatorAdUnitId = mediatorAdUnitId,
    nativeAd = nativeAd,
    adValues = adValues,
    creativeId = creativeId,
    adSize = adSize,
)
