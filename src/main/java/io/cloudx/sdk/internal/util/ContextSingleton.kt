package io.cloudx.sdk.internal.util

import android.annotation.SuppressLint
import android.content.Context

/**
 * Context-based custom lazy initializer that keeps an Application context,
 * suppressing memory-leak lint checks.
 */
@SuppressLint("StaticFieldLeak")
internal class ContextSingleton<T>(
    private val factory: (context: Context) -> T,
) {
    @Volatile private var instance: T? = null

    /**
     * Double-checked locking: the volatile read skips the lock once set, and the second check
     * inside synchronized keeps the factory to one run.
     */
    operator fun get(context: Context): T {
        return instance ?: synchronized(this) {
            // Only the application context is passed, so the held instance does not keep an
            // Activity alive.
            instance ?: factory(context.applicationContext).also {
                instance = it
            }
        }
    }

    /**
     * Returns null until get has run once; never creates the instance.
     */
    fun getInstanceOrNull(): T? = instance
}
