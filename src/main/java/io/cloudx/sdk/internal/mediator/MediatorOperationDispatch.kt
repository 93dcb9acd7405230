package io.cloudx.sdk.internal.mediator

import io.cloudx.sdk.internal.util.withIOContext
import io.cloudx.sdk.internal.util.withMainImmediateContext
import io.cloudx.sdk.mediator.CloudXMediatorThreadRequirement

/**
 * Runs [block] on the dispatcher declared by [requirement]; any other requirement runs it in the caller's context.
 */
internal suspend fun <T> dispatchMediatorOperation(
    requirement: CloudXMediatorThreadRequirement,
    block: suspend () -> T,
): T = when (requirement) {
    // Runs immediately when already on the main thread, so a main-bound mediator call avoids an
    // extra dispatch hop.
    CloudXMediatorThreadRequirement.MAIN -> withMainImmediateContext { block() }
    // Moves the call onto the IO dispatcher so blocking mediator work stays off the caller's
    // thread.
    CloudXMediatorThreadRequirement.BACKGROUND -> withIOContext { block() }
    else -> block()
}
