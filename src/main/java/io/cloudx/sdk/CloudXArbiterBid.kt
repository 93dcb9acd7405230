/*
 * Defines the base type for arbiter bids and the companion factories that build one concrete bid
 * per platform. Each factory cleans its inputs before constructing. Extras go through
 * sanitizeExtras. Revenue for levelPlay, pubmatic and custom goes through finiteOrZero. The
 * optional manual price for adMob and gam goes through validatedManualPrice, which may drop it and
 * log a warning. cloudX instead copies its revenue and payloads straight from a CloudXAd, reading
 * the payloads out of its adValues map.
 */
package io.cloudx.sdk

import io.cloudx.sdk.internal.CXArbiterBid
import io.cloudx.sdk.internal.CXLogger
import java.util.UUID

/**
 * Each construction gets a fresh random UUID as id unless one is passed, and platformName defaults
 * to the platform enum's name.
 */
public abstract class CloudXArbiterBid(
    public val id: String = UUID.randomUUID().toString(),
    public val platform: CloudXArbiterPlatform,
    public val platformName: String = platform.name,
    public val extras: Map<String, String>,
) {
    public companion object {
        private const val DEFAULT_ADMOB_NETWORK_NAME = "admob"
        private const val DEFAULT_GAM_NETWORK_NAME = "gam"

        /**
         * Missing auction_payload or bid_payload entries become empty strings, while the two
         * arbiter payloads stay null. A present value that is not a String makes the cast throw
         * ClassCastException.
         */
        @JvmStatic
        @JvmOverloads
        public fun cloudX(
            ad: CloudXAd,
            extras: Map<String, String> = emptyMap(),
        ): CloudXArbiterBid =
            CXArbiterBid(
                adUnitId = ad.adUnitId,
                networkName = ad.networkName,
                networkPlacement = ad.networkPlacement,
                revenue = ad.revenue,
                auctionPayload = ad.adValues["auction_payload"] as String? ?: "",
                bidPayload = ad.adValues["bid_payload"] as String? ?: "",
                arbiterAuctionPayload = ad.adValues["arbiter_auction_payload"] as String?,
                arbiterBidPayload = ad.adValues["arbiter_bid_payload"] as String?,
                extras = sanitizeExtras(extras),
            )

        @JvmStatic
        @JvmOverloads
        public fun levelPlay(
            networkName: String,
            revenue: Double,
            precision: String,
            extras: Map<String, String> = emptyMap(),
        ): CloudXArbiterBid {
            // Revenue is stored without unit conversion, and highestPlaintextBid compares it
            // directly as revenue per impression.
            return LevelPlayBid(
                networkName = networkName,
                revenue = finiteOrZero(revenue),
                precision = precision,
                extras = sanitizeExtras(extras),
            )
        }

        @JvmStatic
        @JvmOverloads
        public fun pubmatic(
            price: Double,
            partnerName: String? = null,
            extras: Map<String, String> = emptyMap(),
        ): CloudXArbiterBid {
            // A blank partnerName is stored as null. The price is later divided by 1000 when bids
            // are compared, so it is treated as a CPM.
            return PubMaticBid(
                price = finiteOrZero(price),
                partnerName = partnerName?.takeIf { it.isNotBlank() },
                extras = sanitizeExtras(extras),
            )
        }

        @JvmStatic
        @JvmOverloads
        public fun custom(
            platformName: String,
            networkName: String,
            revenuePerImpressionUSD: Double,
            precision: CloudXArbiterPrecision,
            extras: Map<String, String> = emptyMap(),
        ): CloudXArbiterBid {
            return CustomBid(
                platformName = platformName,
                networkName = networkName,
                revenuePerImpressionUSD = finiteOrZero(revenuePerImpressionUSD),
                precision = precision,
                extras = sanitizeExtras(extras),
            )
        }

        /**
         * A blank networkName falls back to "admob". A blank adUnitId is still stored, but it
         * forces any manual price to null.
         */
        @JvmStatic
        @JvmOverloads
        public fun adMob(
            adUnitId: String,
            networkName: String = DEFAULT_ADMOB_NETWORK_NAME,
            manualRevenuePerImpressionUSD: Double? = null,
            extras: Map<String, String> = emptyMap(),
        ): CloudXArbiterBid {
            return AdMobBid(
                adUnitId = adUnitId,
                networkName = networkName.ifBlank { DEFAULT_ADMOB_NETWORK_NAME },
                manualRevenuePerImpressionUSD = validatedManualPrice(
                    factory = "adMob",
                    adUnitId = adUnitId,
                    manualRevenuePerImpressionUSD = manualRevenuePerImpressionUSD,
                ),
                extras = sanitizeExtras(extras),
            )
        }

        @JvmStatic
        @JvmOverloads
        public fun gam(
            adUnitId: String,
            networkName: String = DEFAULT_GAM_NETWORK_NAME,
            manualRevenuePerImpressionUSD: Double? = null,
            extras: Map<String, String> = emptyMap(),
        ): CloudXArbiterBid {
            return GamBid(
                adUnitId = adUnitId,
                networkName = networkName.ifBlank { DEFAULT_GAM_NETWORK_NAME },
                manualRevenuePerImpressionUSD = validatedManualPrice(
                    factory = "gam",
                    adUnitId = adUnitId,
                    manualRevenuePerImpressionUSD = manualRevenuePerImpressionUSD,
                ),
                extras = sanitizeExtras(extras),
            )
        }

        /**
         * Returns the manual price only when adUnitId is not blank and the price is finite and
         * non-negative. For example, key "u1" with 0.0 is kept, key "u1" with -1.0 gives null and
         * a warning, and a blank key with 0.5 gives null. A null price returns null with no
         * warning.
         */
        private fun validatedManualPrice(
            factory: String,
            adUnitId: String,
            manualRevenuePerImpressionUSD: Double?,
        ): Double? {
            val keyBlank = adUnitId.isBlank()
            if (keyBlank) {
                CXLogger.w(
                    "CloudXArbiterBid",
                    "$factory adUnitId is blank, dropping any manual price; this bid cannot be priced locally or validated by the server",
                )
            }
            val validated =
                manualRevenuePerImpressionUSD?.takeIf {
                    !keyBlank && it.isFinite() && it >= 0.0
                }
            // The blank-key case already logged, so this check stops a second warning for the same
            // call.
            if (manualRevenuePerImpressionUSD != null && validated == null && !keyBlank) {
                CXLogger.w(
                    "CloudXArbiterBid",
                    "$factory manualRevenuePerImpressionUSD must be finite and non-negative, ignoring $manualRevenuePerImpressionUSD",
                )
            }
            return validated
        }

        /**
         * NaN and both infinities become 0.0, so such a bid still counts as a priced bid with zero
         * revenue.
         */
        private fun finiteOrZero(value: Double): Double = if (value.isFinite()) value else 0.0

        // Drops entries with a null or blank key or a null value.
        private fun sanitizeExtras(extras: Map<String, String>): Map<String, String> =
            extras
                .filterKeys { it != null && it.isNotBlank() }
                .filterValues { it != null }
    }
}
