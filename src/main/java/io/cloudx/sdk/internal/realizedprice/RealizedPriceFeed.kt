package io.cloudx.sdk.internal.realizedprice

import android.os.Bundle
import io.cloudx.sdk.CloudXRevenueData
import io.cloudx.sdk.CloudXRevenuePlatform
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.toPrecisionToken
import io.cloudx.sdk.internal.util.ThreadUtils
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Takes realized prices from AdMob/GAM paid events, converts them to a CPM, rejects anything that
 * is not USD, and persists them per ad unit asynchronously, off the caller's thread.
 */
internal class RealizedPriceFeed(
    private val store: RealizedPriceStore,
    private val scope: CoroutineScope = ThreadUtils.createIOScope(TAG),
) {
    private val logger = CXLogger.forComponent(TAG)

    /** Normalized AdMob/GAM revenue data. Returns true if a realized price was handed to the store. */
    fun accept(data: CloudXRevenueData): Boolean {
        // Only AdMob and GAM revenue is accepted; every other platform returns false without
        // touching the store.
        if (data.platform != CloudXRevenuePlatform.ADMOB && data.platform != CloudXRevenuePlatform.GAM) {
            return false
        }
        val adId = data.adUnitId?.takeIf { it.isNotBlank() } ?: return false
        // Zero, negative, NaN or infinite revenue is not a realized price and is dropped before
        // any currency check.
        val valueUsd = data.revenue.takeIf { it.isFinite() && it > 0.0 } ?: return false
        // Only USD (or a missing currency) is accepted; anything else would store a wrong-currency price.
        val currency = data.currencyCode?.takeIf { it.isNotBlank() }
        if (currency != null && !currency.equals("USD", ignoreCase = true)) return false
        // Revenue is per impression, so CPM is revenue times 1000: a revenue of 0.0025 stores a
        // CPM of 2.5.
        store(
            adUnitId = adId,
            cpm = valueUsd * IMPRESSIONS_PER_CPM,
            precision = data.precision?.name,
        )
        // True means only that the write was queued; the detached write can still fail and is then
        // only logged.
        return true
    }

    /**
     * Parses a Google paid-event bundle directly. Drops the event when `valueMicros` is missing so
     * an absent value is never recorded as a zero price.
     */
    fun acceptGooglePaidEvent(extras: Bundle?) {
        extras ?: return
        // The ad unit id is the store key, so an event without one cannot be persisted.
        if (extras.getString("adUnitId").isNullOrBlank()) return
        // A missing value is not a zero CPM: treat it as an absent event.
        if (!extras.containsKey("valueMicros")) return
        // Same USD gate as `accept`: valueMicros carries no currency, so only persist when the
        // bundle's currencyCode is USD or absent.
        val bundleCurrency = extras.getString("currencyCode")
        if (!bundleCurrency.isNullOrBlank() && !bundleCurrency.equals("USD", ignoreCase = true)) return
        // getLong yields 0 for a non-long value, so the positivity check below drops it; 2_500_000
        // micros gives a CPM of 2500.0.
        val cpm = extras.getLong("valueMicros") / MICROS_PER_CPM
        if (!cpm.isFinite() || cpm <= 0.0) return
        store(
            adUnitId = extras.getString("adUnitId")!!,
            cpm = cpm,
            precision = extras.toPrecisionToken(),
        )
    }

    private fun store(adUnitId: String, cpm: Double, precision: String?) {
        // Runs detached so a store failure never rethrows into the caller; failures are only logged.
        scope.launch {
            // Any store exception is logged rather than propagated, since nothing awaits this
            // coroutine.
            @Suppress("TooGenericExceptionCaught")
            try {
                store.store(adUnitId, cpm, precision)
            } catch (ce: CancellationException) {
                // Never swallow cooperative cancellation: rethrow so the scope cancels properly.
                throw ce
            } catch (e: Exception) {
                logger.w("Failed to store realized price", e)
            }
        }
    }

    private companion object {
        const val TAG = "RealizedPriceFeed"

        // Impression value is in micros of a unit currency; CPM = value / 1e6 * 1e3 = value / 1e3.
        const val MICROS_PER_CPM = 1_000.0
        // CPM is the revenue per thousand impressions.
        const val IMPRESSIONS_PER_CPM = 1_000.0
    }
}
