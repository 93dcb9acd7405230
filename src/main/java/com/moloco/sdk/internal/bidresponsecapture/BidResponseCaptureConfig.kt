/*
 * Works out the bid response capture settings from hardcoded defaults, a build-time upload URL, or
 * the SDK's ConfigSnapshot. resolve lets an enabled build override win outright; otherwise
 * fromSdkConfig reads the snapshot's collection config and falls back to the disabled defaults.
 */
package com.moloco.sdk.internal.bidresponsecapture

import com.moloco.sdk.ConfigSnapshot

/** Runtime config for bid response capture. */
internal data class BidResponseCaptureConfig(
    val enabled: Boolean,
    val uploadUrl: String,
    val sampleRate: Double,
    val maxUploadsPerSession: Int,
) {
    companion object {
        /**
         * Disabled with sample rate 0.0, so every capture using it is skipped; the cap of 10
         * matches the fallback in fromSdkConfig.
         */
        val DEFAULT = BidResponseCaptureConfig(
            enabled = false,
            uploadUrl = "https://bid-capture.example/v1/sdk/upload/bid_response",
            sampleRate = 0.0,
            maxUploadsPerSession = 10,
        )

        fun getDefault(): BidResponseCaptureConfig = DEFAULT

        /**
         * Same as [getDefault], but enabled with full sampling when a build-time upload URL is set.
         */
        fun enabledDefault(): BidResponseCaptureConfig {
            val buildUploadUrl = ""
            // A blank build-time URL means no override and returns the disabled defaults; a set
            // URL enables capture at sampleRate 1.0 and keeps the default cap.
            if (buildUploadUrl.isBlank()) {
                return getDefault()
            }

            return getDefault().copy(
                enabled = true,
                uploadUrl = buildUploadUrl,
                sampleRate = 1.0,
            )
        }

        fun fromSdkConfig(config: ConfigSnapshot?): BidResponseCaptureConfig {
            // A null snapshot, one whose isUsable() is false, or one without a collection config
            // all yield the defaults.
            val resolvedConfig = config?.takeIf { it.isUsable() }
            val collectionConfig = resolvedConfig?.bidResponseCollectionConfig() ?: return getDefault()
            // A cap of 0 is treated as unset and becomes 10; any other value, negatives included,
            // is kept.
            val maxUploadsPerSession = if (collectionConfig.maxUploadsPerSession == 0) {
                10
            } else {
                collectionConfig.maxUploadsPerSession
            }
            return BidResponseCaptureConfig(
                enabled = collectionConfig.enabled,
                uploadUrl = collectionConfig.uploadUrl,
                sampleRate = collectionConfig.sampleRate,
                maxUploadsPerSession = maxUploadsPerSession,
            )
        }

        /**
         * If [buildConfigOverride] is disabled, return the
         * [ConfigSnapshot]-derived config; otherwise keep the
         * build-time override.
         */
        fun resolve(
            config: ConfigSnapshot?,
            buildConfigOverride: BidResponseCaptureConfig = enabledDefault(),
        ): BidResponseCaptureConfig {
            return if (!buildConfigOverride.enabled) {
                fromSdkConfig(config)
            } else {
                buildConfigOverride
            }
        }
    }
}
