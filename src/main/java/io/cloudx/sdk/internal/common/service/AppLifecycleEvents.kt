/*
 * Reads whether the process is started, and its lifecycle events, from the process Lifecycle once
 * it is attached. While that lifecycle is missing or still INITIALIZED, both fall back to
 * AppForeground. The provider is a replaceable top-level var, so the lifecycle source can be
 * swapped.
 */
package io.cloudx.sdk.internal.common.service

import androidx.annotation.VisibleForTesting
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flowOn

@VisibleForTesting
val defaultOwnerLifecycleProvider: () -> Lifecycle = { ProcessLifecycleOwner.get().lifecycle }

@VisibleForTesting
var ownerLifecycleProvider: () -> Lifecycle = defaultOwnerLifecycleProvider

internal fun isProcessStarted(): Boolean {
    val lifecycle = runCatching(ownerLifecycleProvider).getOrNull()
    return if (lifecycle != null && lifecycle.currentState != Lifecycle.State.INITIALIZED) {
        lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
    } else {
        AppForeground.isStarted()
    }
}

internal fun processLifecycleEvents(): Flow<Lifecycle.Event> {
    val lifecycle = runCatching(ownerLifecycleProvider).getOrNull()
    return if (lifecycle != null && lifecycle.currentState != Lifecycle.State.INITIALIZED) {
        // The observer is added when collection starts and removed when the collector cancels.
        // flowOn Main.immediate runs this on the main thread, which the lifecycle registry
        // requires. trySend drops an event if the buffer is full.
        callbackFlow {
            val observer = LifecycleEventObserver { _, event -> trySend(event) }
            lifecycle.addObserver(observer)
            awaitClose { lifecycle.removeObserver(observer) }
        }.buffer().flowOn(Dispatchers.Main.immediate)
    } else {
        AppForeground.events
    }
}
