/*
 * Persists a single user-agent string in a private SharedPreferences file, looking the file up on
 * each call.
 */
package io.cloudx.sdk.internal.httpclient

import android.content.Context
import android.content.SharedPreferences

// Android implementation of UserAgentStore. Persists captured UA to a dedicated
// SharedPreferences file.

class SharedPreferencesUserAgentStore(private val context: Context) : UserAgentStore {
    private fun getPrefs(): SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Blank and missing values both read back as null.
     */
    override fun read(): String? = getPrefs().getString(KEY_USER_AGENT, null)?.takeIf { it.isNotBlank() }

    override fun write(userAgent: String) {
        // apply() saves in the background; reads from this process see the new value at once.
        getPrefs().edit().putString(KEY_USER_AGENT, userAgent).apply()
    }

    private companion object {
        const val PREFS_NAME = "cloudx_user_agent"

        const val KEY_USER_AGENT = "webview_user_agent"
    }
}
