package io.cloudx.sdk.internal.initialization

import androidx.lifecycle.Lifecycle

/**
 * Whether a timed retry is allowed, judged from the app's lifecycle state alone: true while
 * the state is still INITIALIZED or at least STARTED.
 */
internal fun allowsTimedRetry(processState: Lifecycle.State): Boolean =
    processState == Lifecycle.State.INITIALIZED ||
        processState.isAtLeast(Lifecycle.State.STARTED)
