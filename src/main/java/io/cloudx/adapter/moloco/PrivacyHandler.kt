/*
 * Forwards the CloudX privacy settings to the Moloco SDK each time updatePrivacySettings is
 * called, logging the manual consent and do-not-sell values before applying them.
 */
package io.cloudx.adapter.moloco

import androidx.annotation.Keep

import com.moloco.sdk.publisher.privacy.MolocoPrivacy

import io.cloudx.sdk.adapter.CloudXAdapterPrivacyHandler
import io.cloudx.sdk.adapter.CloudXAdapterPrivacyParams

@Keep
internal object PrivacyHandler : CloudXAdapterPrivacyHandler() {

    override fun updatePrivacySettings(params: CloudXAdapterPrivacyParams) {
        val logger = params.logger
        val settings = params.settings
        logger.d("updatePrivacySettings(manualHasUserConsent=${settings.manualHasUserConsent}, manualIsDoNotSell=${settings.manualIsDoNotSell})")
        // A new PrivacySettings is built on every call, and its second constructor argument is
        // always passed as null.
        MolocoPrivacy.setPrivacy(
            MolocoPrivacy.PrivacySettings(
                settings.manualHasUserConsent,
                null,
                settings.manualIsDoNotSell,
            )
        )
    }
}
