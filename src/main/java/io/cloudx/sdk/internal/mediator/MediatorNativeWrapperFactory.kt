/*
 * Turns one waterfall attempt into a NativeWrapper result. It looks up the native factory
 * registered under the attempt's mediator name, builds params from the application context and
 * server extras, and wraps the created mediator with the lifecycle tracker, placement and custom
 * data. Every failure becomes a CXResult.Failure instead of an exception, except cancellation,
 * which is rethrown.
 */
package io.cloudx.sdk.internal.mediator

import android.content.Context

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.ads.nativead.NativeWrapper
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess

import java.util.concurrent.CancellationException

/**
 * Constructs mediator [NativeWrapper]s for one waterfall attempt.
 */
internal class MediatorNativeWrapperFactory(
    context: Context,
    private val factories: MediatorFactories,
    private val timeProvider: TimeProviderService
) {
    /**
     * Only the application context is handed to mediator params, never the caller's context.
     */
    private val appContext = context.applicationContext

    fun create(
        adUnitId: String,
        attempt: Config.MediatorAttempt,
        tracker: MediatorAdLifecycleTracker,
        placement: String?,
        customData: String?
    ): CXResult<NativeWrapper> = try {
        when (val factory = factories.nativeAds[attempt.mediatorName]) {
            // A missing factory is reported as an initialization error, which keeps it distinct
            // from the internal error used when creation throws.
            null -> CloudXErrorCode.MEDIATOR_INITIALIZATION_ERROR.toFailure(
                message = "${attempt.mediatorName} mediator has no native factory"
            )
            else -> {
                val mediator = factory.create(
                    MediatorParamsFactory.createNativeParams(
                        context = appContext,
                        adUnitId = adUnitId,
                        serverExtras = attempt.mediatorExtras,
                        component = "${attempt.mediatorName}NativeMediator"
                    )
                )
                NativeMediatorWrapper(
                    cloudXAdUnitId = adUnitId,
                    mediatorName = attempt.mediatorName,
                    mediator = mediator,
                    tracker = tracker,
                    placement = placement,
                    customData = customData,
                    timeProvider = timeProvider
                ).toSuccess()
            }
        }
    } catch (exception: CancellationException) {
        // Rethrown so that cancellation propagates instead of becoming a failure result. This
        // catch must stay ahead of the Exception catch.
        throw exception
    } catch (exception: LinkageError) {
        // LinkageError is not an Exception, so it is caught separately to still produce a failure.
        failedCreation(attempt, exception)
    } catch (exception: Exception) {
        failedCreation(attempt, exception)
    }

    /**
     * For example, an IllegalStateException with no message gives "Failed to create foo native
     * mediator: IllegalStateException".
     */
    private fun failedCreation(attempt: Config.MediatorAttempt, error: Throwable): CXResult.Failure=
        CloudXErrorCode.MEDIATOR_INTERNAL_ERROR.toFailure(
            message = "Failed to create ${attempt.mediatorName} native mediator: ${
                error.message ?: error::class.java.simpleName
            }",
            cause = error
        )
}
