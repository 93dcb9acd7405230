/*
 * Gathers Meta's bidder token into a Bundle for CloudX bidding, and adds Meta's test ad type
 * string when a non-default type is set. provideExtras is the single entry point. It fetches the
 * token, builds the Bundle, and then reports one of two outcomes. On success the listener gets the
 * Bundle. When the token is null, the listener gets an ADAPTER_INTERNAL_ERROR failure. The object
 * keeps no state between calls.
 */
package io.cloudx.adapter.meta

import android.os.Bundle

import androidx.annotation.Keep

import com.facebook.ads.AdSettings
import com.facebook.ads.BidderTokenProvider

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterBidExtrasParams
import io.cloudx.sdk.adapter.CloudXAdapterBidRequestExtrasProvider
import io.cloudx.sdk.adapter.CloudXAdapterThreadRequirement
import io.cloudx.sdk.toCloudXError

/**
 * Provides Meta bidder token for CloudX bidding.
 */
@Keep
object BidRequestExtrasProvider : CloudXAdapterBidRequestExtrasProvider() {

    /**
     * Asks CloudX to run provideExtras on a background thread, because the bidder token is fetched
     * synchronously inside it.
     */
    override val extrasThreadRequirement: CloudXAdapterThreadRequirement =
        CloudXAdapterThreadRequirement.BACKGROUND

    /**
     * Resolves the prefix for Meta's current [AdSettings.TestAdType].
     * Returns null when no test ad type is set, for [AdSettings.TestAdType.DEFAULT],
     * for a blank ad type string, or when the lookup fails.
     */
    private fun resolveTestAdTypePrefix(): String? {
        return try {
            val testAdType = AdSettings.getTestAdType() ?: return null
            testAdTypeToPrefix(testAdType)
        } catch (e: Exception) {
            null
        }
    }

    private fun testAdTypeToPrefix(type: AdSettings.TestAdType): String? = when (type) {
        AdSettings.TestAdType.DEFAULT -> null
        else -> type.adTypeString?.takeIf { it.isNotBlank() }
    }

    override fun provideExtras(params: CloudXAdapterBidExtrasParams) {
        val logger: CloudXLogger = params.logger
        val context = params.context
        logger.d("Requesting Meta bidder token")

        val bidderToken = BidderTokenProvider.getBidderToken(context)

        if (bidderToken != null) {
            val extras = Bundle()
            extras.putString("bidder_token", bidderToken)

            // The prefix is optional. When it resolves to null, the key is left out and the Bundle
            // carries only bidder_token.
            resolveTestAdTypePrefix()?.let { prefix ->
                extras.putString("test_ad_type_prefix", prefix)
                logger.d("Including test_ad_type_prefix: $prefix")
            }

            logger.d("Bidder token collected successfully")
            params.listener.onExtrasProvided(extras)
        } else {
            logger.w("Meta bidder token is null")
            params.listener.onExtrasProvisionFailed(
                CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError("Meta bidder token is null")
            )
        }
    }

}
