/*
 * Checks each captured bid response in order and returns the config to upload with, or null after
 * logging why it skipped: non-blank response, enabled, non-blank URL, random sampling, then the
 * upload cap, so only responses passing all earlier checks use up a slot.
 */
package com.moloco.sdk.internal.bidresponsecapture

import com.moloco.sdk.internal.MolocoLogger
import java.util.concurrent.atomic.AtomicInteger

/**
 * Decides whether a captured bid response should be uploaded.
 *
 * Config is pulled fresh from [configProvider] on every call rather than cached
 * at init.
 */
internal class BidResponseCaptureGate(
    private val configProvider: () -> BidResponseCaptureConfig,
    private val random: () -> Double = Math::random,
) {
    private val uploadCount = AtomicInteger(0)

    fun shouldCapture(rawBidResponse: String?): BidResponseCaptureConfig? {
        if (rawBidResponse.isNullOrBlank()) {
            return logSkip("no raw bid response captured")
        }

        val config = configProvider()

        if (!config.enabled) {
            return logSkip("disabled; init response had no bid_response_collection_config")
        }
        if (config.uploadUrl.isBlank()) {
            return logSkip("enabled but upload_url is blank")
        }

        val draw = random()
        // With the default Math.random the draw is in [0, 1), so sampleRate 0.0 rejects every
        // response and 1.0 accepts every one; at 0.25, a draw of 0.3 is skipped.
        if (draw >= config.sampleRate) {
            return logSkip("sampled out (draw=$draw, sample_rate=${config.sampleRate})")
        }

        if (!tryReserveUpload(config.maxUploadsPerSession)) {
            return logSkip("cap of ${config.maxUploadsPerSession} reached")
        }

        return config
    }

    /**
     * If another thread changes the count between get and compareAndSet, the loop rereads and
     * retries, so racing callers never push the count past the cap; with cap 10 and count 9, only
     * one of two concurrent calls gets true.
     */
    private fun tryReserveUpload(maxUploadsPerSession: Int): Boolean {
        while (true) {
            val current = uploadCount.get()
            if (current >= maxUploadsPerSession) {
                return false
            }
            if (uploadCount.compareAndSet(current, current + 1)) {
                return true
            }
        }
    }

    private fun logSkip(reason: String): BidResponseCaptureConfig? {
        MolocoLogger.debug("BidResponseCaptureGate", "Skipping bid response upload: $reason")
        return null
    }
}
