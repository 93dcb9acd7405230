package io.cloudx.adapter.unityads

import androidx.annotation.Keep

import com.unity3d.ads.UnityAds

import io.cloudx.sdk.adapter.CloudXAdapterPrivacyHandler
import io.cloudx.sdk.adapter.CloudXAdapterPrivacyParams

/**
 * Translates CloudX privacy settings into the equivalent Unity-SDK consent
 * calls. Both fields are nullable, so each is applied only when it is set.
 */
@Keep
internal object PrivacyHandler : CloudXAdapterPrivacyHandler() {

    override fun updatePrivacySettings(params: CloudXAdapterPrivacyParams) {
        val logger = params.logger
        val settings = params.settings
        logger.d(
            "updatePrivacySettings(" +
                "hasUserConsent=${settings.hasUserConsent}, " +
                "isDoNotSell=${settings.isDoNotSell})"
        )
        // A failure is logged and not rethrown, so a privacy update never stops the caller.
        try {
            // Only set values are forwarded, so a null leaves Unity's earlier setting as it was.
            settings.hasUserConsent?.let { UnityAds.setUserConsent(it) }
            settings.isDoNotSell?.let { UnityAds.setUserOptOut(it) }
        } catch (e: Exception) {
            logger.e("Failed to update Unity Ads privacy settings", e)
        }
    }
}
