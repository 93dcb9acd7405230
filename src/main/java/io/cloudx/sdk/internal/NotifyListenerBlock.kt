/*
 * Runs the given listener callback directly, within the calling coroutine.
 */
package io.cloudx.sdk.internal

internal suspend fun notifyListenerBlock(block: () -> Unit) {
    block()
}
