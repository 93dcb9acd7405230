// Stand-in for the Moloco SDK's privacy settings (com.moloco.sdk.publisher.privacy): the consent,
// age-restriction and do-not-sell flags the CloudX Moloco adapter passes on.
package com.moloco.sdk.publisher.privacy

object MolocoPrivacy {
    class PrivacySettings(val isUserConsent: Boolean?, val isAgeRestrictedUser: Boolean?, val isDoNotSell: Boolean?)

    @Volatile
    var privacySettings: PrivacySettings = PrivacySettings(null, null, null)
        private set

    @JvmStatic
    fun setPrivacy(settings: PrivacySettings) { privacySettings = settings }
}
