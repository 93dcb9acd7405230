/*
 * Suspending helpers that run a block on ThreadUtils' IO, main or immediate-main dispatcher and
 * return the block's result to the caller.
 */
package io.cloudx.sdk.internal.util

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

internal suspend fun <T> withIOContext(
    block: suspend CoroutineScope.() -> T
): T = withContext(ThreadUtils.IODispatcher, block)

internal suspend fun <T> withMainContext(
    block: suspend CoroutineScope.() -> T
): T = withContext(ThreadUtils.MainDispatcher, block)

internal suspend fun <T> withMainImmediateContext(
    block: suspend CoroutineScope.() -> T
): T = withContext(ThreadUtils.MainImmediateDispatcher, block)
