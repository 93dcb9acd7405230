package io.cloudx.sdk.internal.privacy

import android.content.Context
import android.content.SharedPreferences
import io.cloudx.sdk.internal.util.createIabSharedPreferences

/**
 * Reads the IAB TCF v2 values a CMP writes to the app's default SharedPreferences. Each call reads
 * the current value; an absent or unreadable value is null.
 */
internal class TCFProviderImpl(private val prefs: SharedPreferences) : TCFProvider {

    /**
     * Only 1 and 0 are meaningful. Absent or any other value means unknown.
     */
    override fun gdprApplies(): Boolean? = when (prefs.readInt(KEY_GDPR_APPLIES)) {
        1 -> true
        0 -> false
        else -> null
    }

    /**
     * A value stored under another type reads as null rather than throwing.
     */
    override fun tcString(): String? = prefs.readString(KEY_TC_STRING)

    /**
     * Nothing is cached. Each call reads the preferences, so a CMP update is seen at once.
     */
    override fun cmpSdkId(): Int? = prefs.readInt(KEY_CMP_SDK_ID)

    companion object {
        private const val KEY_GDPR_APPLIES = "IABTCF_gdprApplies"
        private const val KEY_TC_STRING = "IABTCF_TCString"
        private const val KEY_CMP_SDK_ID = "IABTCF_CmpSdkID"

        fun create(context: Context): TCFProviderImpl = TCFProviderImpl(context.createIabSharedPreferences())
    }
}

/** A string value, or null when absent or not a string. */
internal fun SharedPreferences.readString(key: String): String? = all[key] as? String

/**
 * An integer value; CMPs store these as ints, but a numeric string or a long is read too. Anything
 * else is null.
 */
internal fun SharedPreferences.readInt(key: String): Int? = when (val value = all[key]) {
    is Int -> value
    is Long -> value.toInt()
    is String -> value.trim().toIntOrNull()
    else -> null
}
