/*
 * Reads the device's Settings.Secure ANDROID_ID once per provider and hands out a shared provider
 * from ContextSingleton through instance().
 */
package io.cloudx.sdk.internal.deviceinfo

import android.content.Context
import android.provider.Settings
import io.cloudx.sdk.internal.util.ContextSingleton

internal class AndroidIdProvider(private val context: Context) {

    val androidId: String by lazy {
        // A null result becomes an empty string, and lazy keeps this first read for the provider's
        // lifetime.
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            ?: ""
    }

    companion object {
        private val singleton = ContextSingleton { AndroidIdProvider(it) }
        fun instance(context: Context): AndroidIdProvider = singleton.get(context)
    }
}
