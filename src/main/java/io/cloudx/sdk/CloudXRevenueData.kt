/*
 * Holds revenue details for one impression. A builder takes platform, revenue and ad format up
 * front and collects optional attribution values through chained setters. Setters only record
 * values; build then copies the builder's current state into an immutable instance. Revenue is the
 * only value changed on the way: it becomes zero when it is not a finite number. Any optional
 * value never set stays null.
 */
package io.cloudx.sdk

import kotlin.math.abs

/**
 * Revenue metadata describing an impression; includes values such as `platform`, `revenue`,
 * precision, adUnitId, networkName, and creativeId.
 *
 * Construct using the nested [Builder] to supply any optional attribution/context values.
 */
class CloudXRevenueData private constructor(
    val platform: CloudXRevenuePlatform,
    val revenue: Double,
    val currencyCode: String?,
    val adFormat: String,
    val precision: CloudXRevenuePrecision?,
    val networkName: String?,
    val adUnitId: String?,
    val thirdPartyAdPlacementId: String?,
    val creativeId: String?,
    val networkPlacement: String?,
    val countryCode: String?,
    val userSegment: String?,
) {

    /**
     * Builder for [CloudXRevenueData].
     *
     * Required fields must be provided to the builder constructor; optional setters modify
     * the builder state and [build] returns an instance of [CloudXRevenueData].
     */
    class Builder(
        private val platform: CloudXRevenuePlatform,
        private val revenue: Double,
        private val adFormat: String,
    ) {

        /**
         * A comparison with NaN is always false and infinities exceed Double.MAX_VALUE, so NaN,
         * positive infinity and negative infinity all become 0.0, while every finite value passes
         * unchanged; for example -2.5 stays -2.5 and 0.0 stays 0.0.
         */
        private fun Double.finiteOrZero(): Double = if (abs(this) <= Double.MAX_VALUE) this else 0.0

        private var currencyCode: String? = null

        private var precision: CloudXRevenuePrecision? = null

        private var networkName: String? = null

        private var adUnitId: String? = null

        private var thirdPartyAdPlacementId: String? = null

        private var creativeId: String? = null

        private var networkPlacement: String? = null

        private var countryCode: String? = null

        private var userSegment: String? = null

        /**
         * Each setter overwrites the previous value, so the last call wins, and passing null
         * clears a value set earlier.
         */
        fun adUnitId(adUnitId: String?): Builder = apply { this.adUnitId = adUnitId }

        /**
         * Revenue is sanitized here rather than in the setters or constructor, so the builder
         * keeps the raw value and each build call recomputes it; string values pass through
         * without trimming or validation.
         */
        fun build(): CloudXRevenueData = CloudXRevenueData(
            platform,

            revenue.finiteOrZero(),

            currencyCode,

            adFormat,

            precision,

            networkName,

            adUnitId,

            thirdPartyAdPlacementId,

            creativeId,

            networkPlacement,

            countryCode,

            userSegment,
        )

        fun countryCode(countryCode: String?): Builder = apply { this.countryCode = countryCode }

        fun creativeId(creativeId: String?): Builder = apply { this.creativeId = creativeId }

        fun currencyCode(currencyCode: String?): Builder = apply { this.currencyCode = currencyCode }

        fun networkName(networkName: String?): Builder = apply { this.networkName = networkName }

        fun networkPlacement(networkPlacement: String?): Builder = apply { this.networkPlacement = networkPlacement }

        fun precision(precision: CloudXRevenuePrecision?): Builder = apply { this.precision = precision }

        fun thirdPartyAdPlacementId(thirdPartyAdPlacementId: String?): Builder = apply { this.thirdPartyAdPlacementId = thirdPartyAdPlacementId }

        fun userSegment(userSegment: String?): Builder = apply { this.userSegment = userSegment }
    }

    companion object {
        /**
         * Gives Java callers a static entry point equivalent to calling the Builder constructor
         * directly.
         */
        @JvmStatic
        fun builder(
            platform: CloudXRevenuePlatform,
            revenue: Double,
            adFormat: String,
        ): Builder = Builder(platform, revenue, adFormat)
    }
}
