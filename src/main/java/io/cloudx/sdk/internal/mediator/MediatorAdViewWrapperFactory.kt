/*
 * Builds a banner wrapper for one mediator attempt by looking up the mediator's ad-view factory by
 * name, creating the mediator ad view from params built with the application context and the
 * attempt's extras, and wrapping it with the given lifecycle tracker and container. Every outcome
 * comes back as a CXResult: a missing factory yields an initialization error, while exceptions and
 * linkage errors during creation become internal errors. Coroutine cancellation is rethrown
 * instead of becoming a failure.
 */
package io.cloudx.sdk.internal.mediator

import android.content.Context
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.internal.ads.banner.AdViewWrapper
import io.cloudx.sdk.internal.ads.banner.CXAdViewContainer
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import java.util.concurrent.CancellationException

internal class MediatorAdViewWrapperFactory(
    context: Context,
    private val factories: MediatorFactories
) {

    /**
     * Only the application context is kept and passed into mediator params, never the caller's
     * context.
     */
    private val appContext = context.applicationContext

    fun create(
        adUnitId: String,
        size: CloudXAdViewSize,
        attempt: Config.MediatorAttempt,
        tracker: MediatorAdLifecycleTracker,
        container: CXAdViewContainer,
        placement: String?,
        customData: String?,
    ): CXResult<AdViewWrapper> =
        try {
            // This return leaves create with a failure directly; it is not caught by the handlers
            // below.
            val factory =
                factories.adViews[attempt.mediatorName] ?: return CloudXErrorCode.MEDIATOR_INITIALIZATION_ERROR.toFailure(
                    message = "${attempt.mediatorName} mediator has no ad-view factory",
                )
            val mediatorAdView = factory.create(
                params = MediatorParamsFactory.createAdViewParams(
                    context = appContext,
                    adUnitId = adUnitId,
                    adViewSize = size,
                    serverExtras = attempt.mediatorExtras,
                    component = "${attempt.mediatorName}AdViewMediator",
                ),
            )
            AdViewMediatorWrapper(
                cloudXAdUnitId = adUnitId,
                mediatorName = attempt.mediatorName,
                mediator = mediatorAdView,
                adLifecycleTracker = tracker,
                container = container,
                placement = placement,
                customData = customData,
            ).toSuccess()
        } catch (cancelled: CancellationException) {
            // Rethrown before the Exception branch, which would otherwise catch it because
            // CancellationException extends Exception.
            throw cancelled
        } catch (linkage: LinkageError) {
            // LinkageError is an Error, not an Exception, so it needs its own branch, for example
            // when a mediator class is missing at runtime.
            failedCreation(attempt, linkage)
        } catch (e: Exception) {
            failedCreation(attempt, e)
        }

    private fun failedCreation(
        attempt: Config.MediatorAttempt,
        error: Throwable,
    ): CXResult.Failure =
        CloudXErrorCode.MEDIATOR_INTERNAL_ERROR.toFailure(
            "Failed to create ${attempt.mediatorName} mediator: " +
                (error.message ?: error.javaClass.simpleName),
            error,
        )
}
