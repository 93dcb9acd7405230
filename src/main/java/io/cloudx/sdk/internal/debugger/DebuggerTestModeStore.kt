/*
 * Persists one boolean flag in private shared preferences, so a Debugger test-mode request stays
 * pending until a fetch consumes it. Writes use commit, which blocks and reports success; a
 * failure is only logged. A missing key, or any read exception, is treated as no pending request.
 */
package io.cloudx.sdk.internal.debugger

import android.content.Context
import android.content.SharedPreferences
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.ContextSingleton
import java.io.File

/**
 * App-process store for the one-shot Debugger test-mode request.
 */
internal class DebuggerTestModeStore(
    private val prefs: SharedPreferences,
) {

    private val logger: CloudXLogger = CXLogger.forComponent("DebuggerTestModeStore")

    fun request() {
        if (!prefs.edit().putBoolean(KEY, true).commit()) {
            logger.w("Could not write $KEY")
        }
    }

    fun peek(): Boolean? = read()

    /**
     * Returns the pending value and removes the key, so a second call returns null.
     */
    fun consumeForFetch(): Boolean? {
        val requested = peek()
        if (requested != null) clear()
        return requested
    }

    fun clear() {
        if (!prefs.edit().remove(KEY).commit()) {
            logger.w("Could not clear $KEY")
        }
    }

    private fun read(): Boolean? {
        return try {
            // A missing key means no pending request.
            if (!prefs.contains(KEY)) null else prefs.getBoolean(KEY, false)
        } catch (e: Exception) {
            logger.w("Could not read $KEY", e)
            null
        }
    }

    companion object {
        private const val PREFS_NAME = "cloudx_debugger"
        private const val KEY = "force_test_mode"

        /**
         * One store per process, built on the application context.
         */
        private val singleton = ContextSingleton<DebuggerTestModeStore> { context ->
            DebuggerTestModeStore(
                context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE),
            )
        }

        fun instance(context: Context): DebuggerTestModeStore = singleton.get(context)

        /**
         * Returns null, without calling instanceProvider, when no prefs XML file for this store
         * exists under the app's data directory.
         */
        internal fun instanceIfPresent(
            context: Context,
            instanceProvider: (Context) -> DebuggerTestModeStore = ::instance,
        ): DebuggerTestModeStore? {
            val appContext = context.applicationContext
            val prefsFile = File(appContext.applicationInfo.dataDir, "shared_prefs/$PREFS_NAME.xml")
            return if (prefsFile.isFile) instanceProvider(appContext) else null
        }
    }
}
