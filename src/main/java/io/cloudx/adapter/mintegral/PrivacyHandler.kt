/*
 * Pushes the CloudX consent and do-not-sell choices into the Mintegral SDK. Any exception is
 * logged rather than rethrown, so a failed update never reaches the caller.
 */
package io.cloudx.adapter.mintegral

import androidx.annotation.Keep

import com.mbridge.msdk.out.MBridgeSDKFactory

import io.cloudx.sdk.adapter.CloudXAdapterPrivacyHandler
import io.cloudx.sdk.adapter.CloudXAdapterPrivacyParams

@Keep
internal object PrivacyHandler : CloudXAdapterPrivacyHandler() {
    override fun updatePrivacySettings(params: CloudXAdapterPrivacyParams) {
        val logger = params.logger
        val context = params.context
        val settings = params.settings
        logger.d("updatePrivacySettings(manualHasUserConsent=${settings.manualHasUserConsent}, manualIsDoNotSell=${settings.manualIsDoNotSell})")
        try {
            val sdk = MBridgeSDKFactory.getMBridgeSDK()
            val consent = settings.manualHasUserConsent
            // True maps to 1 and false to 0. With no choice made, the one-argument call is used
            // instead.
            if (consent != null) {
                sdk.setConsentStatus(context, if (consent) 1 else 0)
            } else {
                sdk.setConsentStatus(context)
            }
            // A null value makes no call, leaving the do-not-track status as it was.
            settings.manualIsDoNotSell?.let { doNotSell ->
                sdk.setDoNotTrackStatus(context, doNotSell)
            }
        } catch (e: Exception) {
            logger.e("Failed to update Mintegral privacy settings", e)
        }
    }
}
