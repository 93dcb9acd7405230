/*
 * Merges ILRD events from several providers into one shared flow and subscribes or unsubscribes
 * all providers together. subscribe starts a forwarding collector for each provider before calling
 * that provider's subscribe, and cancels the collector if subscription fails. The whole call
 * succeeds when at least one provider subscribed. unsubscribe tries every provider and only logs
 * failures. The merged flow has no replay, so an event reaches only the collectors registered when
 * it is emitted.
 */
package io.cloudx.sdk.internal.ilrd

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.ilrd.provider.IlrdProvider
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.ilrd.model.IlrdProviderEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

internal class IlrdService(
    private val providers: Map<IlrdProvider.Platform, IlrdProvider>,
    private val scope: CoroutineScope = ThreadUtils.createIOScope(TAG),
) {
    private val logger: CloudXLogger = CXLogger.forComponent(TAG)

    private val _events = MutableSharedFlow<IlrdProviderEvent>()
    val events = _events.asSharedFlow()

    fun subscribe(): CXResult<Unit> {
        var anySucceeded = false
        providers.values.forEach { provider ->
            // Forward this provider's events; the collector is cancelled if subscription fails.
            val collectionJob = scope.launch(start = CoroutineStart.UNDISPATCHED) {
                // An UNDISPATCHED start runs this coroutine until collect suspends, so the
                // collector is already listening when provider.subscribe runs below.
                provider.events.collect { _events.emit(it) }
            }
            when (val r = provider.subscribe()) {
                is CXResult.Success -> anySucceeded = true
                is CXResult.Failure -> {
                    // Subscription failed: end its collector. Providers that subscribed
                    // successfully keep theirs alive for the service's lifetime.
                    collectionJob.cancel()
                    logger.w("ILRD provider ${provider.platform} failed to subscribe: ${r.error.formattedMessage}")
                }
            }
        }

        // With an empty providers map nothing succeeds, so the result is the failure.
        return if (anySucceeded) {
            Unit.toSuccess()
        } else {
            CloudXErrorCode.INTERNAL_ERROR.toFailure("All ILRD providers failed to subscribe")
        }
    }

    fun unsubscribe() {
        providers.values.forEach { provider ->
            val result = provider.unsubscribe()
            if (result is CXResult.Failure) {
                logger.w("ILRD provider ${provider.platform} failed to unsubscribe: ${result.error.formattedMessage}")
            }
        }
    }

    companion object {
        private const val TAG = "IlrdService"
    }
}
