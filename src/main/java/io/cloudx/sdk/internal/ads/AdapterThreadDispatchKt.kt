package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXDestroyable
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterThreadRequirement
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.withIOContext
import io.cloudx.sdk.internal.util.withMainImmediateContext

/**
 * Shared by every helper in this file.
 */
private val logger: CloudXLogger = CXLogger.forComponent("AdapterThreadDispatch")

/**
 * Destroys an adapter instance on the main thread, logging any failure.
 */
internal fun destroyOnMain(destroyable: CloudXDestroyable) {
    // Posted to the main thread and not awaited, so the caller never blocks on teardown.
    ThreadUtils.runOnMain {
        // A throwing destroy() is logged and swallowed so one faulty adapter cannot crash the main
        // thread.
        runCatching { destroyable.destroy() }.onFailure { t -> logger.e("Adapter teardown failed", t) }
    }
}

/**
 * Dispatches an SDK-to-adapter operation for a given thread requirement.
 *
 * - [CloudXAdapterThreadRequirement.MAIN]: runs via the immediate main context.
 * - [CloudXAdapterThreadRequirement.BACKGROUND]: hops to the IO dispatcher.
 * - Anything else: runs inline on the caller's dispatcher.
 */
internal suspend fun <T> dispatchAdapterOperation(
    requirement: CloudXAdapterThreadRequirement,
    block: suspend () -> T,
): T = when (requirement) {
    // Immediate main context runs inline when already on main instead of re-posting.
    CloudXAdapterThreadRequirement.MAIN -> withMainImmediateContext { block() }
    // Background adapters are moved off the caller's thread onto the IO dispatcher.
    CloudXAdapterThreadRequirement.BACKGROUND -> withIOContext { block() }
    else -> block()
}
