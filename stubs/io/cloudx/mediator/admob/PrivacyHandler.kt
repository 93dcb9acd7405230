// Stand-in for the AdMob mediator plug-in (published beside the library, not part of it): hands the
// library's mediated loads on to the AdMob SDK stand-in in stubs/com/google/android/gms/ads.
package io.cloudx.mediator.admob

import io.cloudx.sdk.mediator.CloudXMediatorPrivacyHandler
import io.cloudx.sdk.mediator.CloudXMediatorPrivacyParams

/**
 * Keeps the user's latest privacy choices; each AdMob request then asks for non-personalized ads
 * (`npa`) when consent was refused and restricted data processing (`rdp`) when the user opted out
 * of sale.
 */
object PrivacyHandler : CloudXMediatorPrivacyHandler() {
    @Volatile
    internal var hasUserConsent: Boolean? = null
        private set

    @Volatile
    internal var isDoNotSell: Boolean? = null
        private set

    override fun updatePrivacySettings(params: CloudXMediatorPrivacyParams) {
        hasUserConsent = params.settings.hasUserConsent
        isDoNotSell = params.settings.isDoNotSell
        params.logger.d("AdMob mediator privacy: hasUserConsent=$hasUserConsent, isDoNotSell=$isDoNotSell")
    }
}
