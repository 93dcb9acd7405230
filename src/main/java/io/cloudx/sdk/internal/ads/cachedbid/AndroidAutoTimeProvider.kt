package io.cloudx.sdk.internal.ads.cachedbid

import android.content.Context
import android.provider.Settings

/** Reads the system "Automatic date & time" setting. Fails closed (returns false) on any read failure. */
internal class AndroidAutoTimeProvider(private val context: Context) : AutoTimeProvider {
    override fun isAutoTime(): Boolean = try {
        // Only the value 1 counts as enabled; any other stored value reads as untrusted.
        Settings.Global.getInt(context.contentResolver, Settings.Global.AUTO_TIME) == 1
    } catch (_: Exception) {
        false // fail closed
    }
}
