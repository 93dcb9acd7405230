package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.buildinfo.BuildInfoProvider
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure

/**
 * Compatibility verdict for one adapter. [toFailureOrNull] maps the verdict to the
 * [CXResult.Failure] that should be recorded for the adapter, or `null` when it is compatible.
 */
internal sealed class AdapterCompatibility {

    val isCompatible: Boolean get() = this is Compatible
    data object Compatible : AdapterCompatibility()
    data object NoMetadataProvider : AdapterCompatibility()
    data class AdapterApiVersionMismatch(
        val adapterApiVersion: Int,
        val sdkAdapterApiVersion: Int
    ) : AdapterCompatibility()

    data class MinimumSdkNotMet(
        val requiredSdkVersion: String,
        val currentSdkVersion: String
    ) : AdapterCompatibility()

    /**
     * Convert to a failure, or `null` if the adapter is compatible.
     */
    fun toFailureOrNull(network: AdNetwork): CXResult.Failure? {
        val networkName = network.networkName
        val reason = when (this) {
            // Returns from the whole function, so a compatible adapter never builds a reason or a
            // failure.
            Compatible -> return null
            NoMetadataProvider -> "$networkName adapter has no MetadataProvider, skipping (incompatible adapter version)"
            is AdapterApiVersionMismatch -> "$networkName adapter API version ($adapterApiVersion) does not match SDK " +
                    "($sdkAdapterApiVersion), skipping"

            is MinimumSdkNotMet -> "$networkName adapter requires CloudX SDK >= $requiredSdkVersion, " +
                    "current SDK is $currentSdkVersion, skipping"
        }
        /**
         * Every incompatible verdict maps to the same error code; only the reason text tells them
         * apart.
         */
        return CloudXErrorCode.ADAPTER_INVALID_CONFIGURATION.toFailure(reason)
    }

    companion object {
        /**
         * Build a verdict for one adapter from its provider-discovered [metadata]
         * (`null` = no provider found). Checks run in order: missing metadata, then API
         * version, then minimum SDK version.
         */
        fun of(metadata: AdapterMetadata?, buildInfo: BuildInfoProvider): AdapterCompatibility {
            // Order matters: each check returns the first failing verdict, so a mismatched API
            // version hides any minimum SDK problem.
            if (metadata == null) return NoMetadataProvider
            // API version must match exactly, so an adapter built for a newer or older adapter API
            // is rejected either way.
            if (metadata.adapterApiVersion != buildInfo.adapterApiVersion) {
                return AdapterApiVersionMismatch(
                    metadata.adapterApiVersion,
                    buildInfo.adapterApiVersion
                )
            }
            // Compares integer version codes, not the version strings; the strings are kept only
            // for the failure message.
            if (buildInfo.sdkVersionCode < metadata.minimumSdkVersionCode) {
                return MinimumSdkNotMet(metadata.minimumSdkVersion, buildInfo.sdkVersion)
            }
            return Compatible
        }
    }
}
