/*
 * Answers whether the app is in the foreground, or null when it cannot tell. A clear lifecycle
 * state decides at once; otherwise the process importance from ActivityManager is read, and that
 * result is memoized for IMPORTANCE_TTL_MS, so calls within one second reuse a single reading.
 */
package io.cloudx.sdk.internal.common.service

import android.app.ActivityManager
import androidx.annotation.VisibleForTesting
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner

object AppInForegroundState {

    internal const val IMPORTANCE_TTL_MS = 1_000L

    private val shared: Reader = Reader(
        lifecycleState = { ProcessLifecycleOwner.get().lifecycle.currentState },
        processImportance = ::processImportance,
        timeProvider = TimeProviderService()
    )

    fun isInForeground(): Boolean? = shared.isInForeground()

    fun processImportance(): Int {
        val info = ActivityManager.RunningAppProcessInfo()
        ActivityManager.getMyMemoryState(info)
        return info.importance
    }

    fun isVisibleImportance(importance: Int?) =
        importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ||
                importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE

    @VisibleForTesting
    internal class Reader(
        private val lifecycleState: () -> Lifecycle.State,
        private val processImportance: () -> Int,
        private val timeProvider: TimeProviderService
    ) {
        @Volatile
        private var memo: Memo? = null

        fun isInForeground(): Boolean? {
            when (runCatching(lifecycleState).getOrNull()) {
                Lifecycle.State.STARTED, Lifecycle.State.RESUMED -> return true
                Lifecycle.State.DESTROYED -> return false
                // CREATED, INITIALIZED or a failed read are ambiguous, so the importance check
                // below decides.
                Lifecycle.State.CREATED, Lifecycle.State.INITIALIZED, null -> Unit
            }
            val now = runCatching { timeProvider.elapsedRealtime() }.getOrNull()
            memo?.let { m ->
                if (now != null && now - m.atMs in 0 until IMPORTANCE_TTL_MS) return m.visible
            }
            val importance = runCatching(processImportance).getOrNull() ?: return null
            val visible = isVisibleImportance(importance)
            // Without a time reading nothing is memoized, so each such call queries the importance
            // again.
            if (now != null) {
                memo = Memo(visible, now)
            }
            return visible
        }

        private class Memo(val visible: Boolean, val atMs: Long)
    }
}
