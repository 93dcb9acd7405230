package io.cloudx.sdk.internal.privacy

import android.content.Context
import android.content.SharedPreferences
import io.cloudx.sdk.internal.util.createIabSharedPreferences

/**
 * Reads the IAB US Privacy (CCPA) string a CMP writes to the app's default SharedPreferences.
 */
internal class USPrivacyProviderImpl(private val prefs: SharedPreferences) : USPrivacyProvider {

    /**
     * Read on every call, so a CMP update is seen at once. A value that is not a string reads as
     * null.
     */
    override fun usPrivacyString(): String? = prefs.readString(KEY_US_PRIVACY)

    companion object {
        // The key CMPs write under. Changing it stops the string from being read.
        private const val KEY_US_PRIVACY = "IABUSPrivacy_String"

        fun create(context: Context): USPrivacyProviderImpl =
            USPrivacyProviderImpl(context.createIabSharedPreferences())
    }
}
