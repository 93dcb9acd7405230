/*
 * A single shared factory that builds a new SystemRetryTriggers for each Context passed to it.
 */
package io.cloudx.sdk.internal

import android.content.Context
import io.cloudx.sdk.internal.initialization.SystemRetryTriggers

internal object SystemRetryTriggersFactory : (Context) -> SystemRetryTriggers {
    override fun invoke(context: Context) = SystemRetryTriggers(context)
}
