/*
 * Suspends a queued ad load until SDK initialization settles, then reports the result through
 * exactly one callback, or none if shouldStop returns true. It first waits until the state leaves
 * Initializing or the SDK is retrying, then waits up to timeoutMillis for a non-Initializing
 * state. A timeout, or a settled state other than Initialized, reports NOT_INITIALIZED.
 */
package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXSdk
import io.cloudx.sdk.internal.initialization.InitializationState
import io.cloudx.sdk.toCloudXError
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.StateFlow

const val QUEUED_LOAD_TIMEOUT_MESSAGE = "SDK initializing; network unavailable"

/**
 * Waits until initialization has settled (or is retrying), then resolves a queued load
 * through the given callbacks.
 */
internal suspend fun <M> resolveQueuedLoad(
    initState: StateFlow<InitializationState>,
    initRetrying: StateFlow<Boolean> = CXSdk.instance.initRetrying,
    job: Job,
    timeoutMillis: Long,
    load: () -> M?,
    loadError: () -> CloudXError?,
    shouldStop: () -> Boolean,
    onSuccess: (M) -> Unit,
    onError: (CloudXError) -> Unit,
    onFallback: () -> Unit,
    logger: CloudXLogger,
) {
    // Queue while initializing unless the SDK is retrying; proceed only once settled-Initialized.
    combine(initState, initRetrying) { state, retrying -> state !is InitializationState.Initializing || retrying }.first { it }
    // If the first wait passed only because retrying was true, the state may still be
    // Initializing, so this bounded wait is where the timeout applies.
    val state = withTimeoutOrNull(timeoutMillis) {
        initState.first { it !is InitializationState.Initializing }
    }
    if (state == null) {
        val error = CloudXErrorCode.NOT_INITIALIZED.toCloudXError(
            QUEUED_LOAD_TIMEOUT_MESSAGE
        )
        logger.e(error.formattedMessage)
        onError(error)
        return
    }
    if (state !is InitializationState.Initialized) {
        val error = CloudXErrorCode.NOT_INITIALIZED.toCloudXError()
        logger.e(error.formattedMessage)
        onError(error)
        return
    }

    // Joins the given job before reading its results, so shouldStop, loadError and load run only
    // after that job has completed.
    job.join()

    if (shouldStop()) return

    // A load error takes precedence over any loaded model.
    loadError()?.let {
        onError(it)
        return
    }

    // A non-null model goes to onSuccess, and null triggers onFallback.
    load()?.let(onSuccess) ?: onFallback()
}
