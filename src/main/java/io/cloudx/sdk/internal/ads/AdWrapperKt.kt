package io.cloudx.sdk.internal.ads

import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import java.util.concurrent.CancellationException

/**
 * Job hook for [NetworkRequestStartGate]: closes the gate when the job is cancelled.
 */
@OptIn(InternalCoroutinesApi::class)
internal fun NetworkRequestStartGate.closeOnCancellation(job: Job) =
    job.invokeOnCompletion(onCancelling = true, invokeImmediately = true) { cause ->
        if (cause is CancellationException) close()
    }
