@file:JvmName("FullscreenAdManagerKt")

package io.cloudx.sdk.internal.ads.fullscreen

import io.cloudx.sdk.internal.ads.AdWrapper
import kotlinx.coroutines.Job

// Forwards a stale wrapper's revoke to its current ad-quality revoker with the
// given reason, unless that revoker is [from] itself.
internal fun AdWrapper.forwardStaleRevoke(from: (String) -> Unit, reason: String) {
    // If there is no revoker, nothing is forwarded.
    val forward = adQualityRevoker ?: return
    // Compared by reference so the caller is not invoked again, which would recurse.
    if (forward === from) return // the revoker is the caller itself
    forward(reason)
}

/**
 * True only for an active job, so a null job counts as not running.
 */
internal val Job?.isRunning: Boolean get() = this?.isActive == true

/**
 * Differs from isRunning: a job that is new or cancelling is unfinished but not active. A null job
 * counts as finished.
 */
internal val Job?.isUnfinished: Boolean get() = this?.isCompleted == false
