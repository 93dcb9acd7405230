/*
 * Turns a Config.MediatorAttempt into a format-specific wrapper. It looks up the factory for the
 * attempt's mediator name in the shared MediatorFactories, builds params with the application
 * context and creates the mediator. It then wraps the mediator with the ad-unit id and lifecycle
 * tracker. Each public method runs inside create(), so a missing factory becomes a
 * MEDIATOR_INITIALIZATION_ERROR failure, thrown exceptions and linkage errors become
 * MEDIATOR_INTERNAL_ERROR failures, and cancellation still propagates.
 */
package io.cloudx.sdk.internal.mediator

import android.content.Context

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.ads.fullscreen.appopen.AppOpenWrapper
import io.cloudx.sdk.internal.ads.fullscreen.interstitial.InterstitialWrapper
import io.cloudx.sdk.internal.ads.fullscreen.rewarded.RewardedWrapper
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess

import java.util.concurrent.CancellationException

/**
 * Creates third-party-mediator fullscreen wrappers (app-open, interstitial, rewarded).
 *
 * These factories take only the ad-unit id plus a [Config.MediatorAttempt].
 * Each `create…` returns the concrete, format-specific wrapper.
 */
internal class MediatorFullscreenWrapperFactory(
    context: Context,
    private val factories: MediatorFactories,
) {
    /**
     * Every mediator's params get the application-wide context rather than whatever Context the
     * caller passed, such as an Activity.
     */
    private val appContext = context.applicationContext

    /** Runs [block], turning creation errors into failures while rethrowing cancellation. */
    private inline fun <T> create(
        attempt: Config.MediatorAttempt,
        block: () -> CXResult<T>,
    ): CXResult<T> = try {
        block()
    } catch (e: CancellationException) {
        // Must come before the Exception catch, because CancellationException is an Exception
        // subclass and would otherwise be swallowed, which breaks coroutine cancellation.
        throw e
    } catch (e: LinkageError) {
        // LinkageError is an Error, not an Exception, so it needs its own catch, for example
        // NoClassDefFoundError when a mediator's classes are missing at runtime.
        attempt.failedCreation(e)
    } catch (e: Exception) {
        // Covers anything thrown by factory.create, the params builder or the wrapper constructor.
        attempt.failedCreation(e)
    }

    /**
     * Falls back to the class name when the message is null, for example ": NullPointerException",
     * and attaches the throwable as the cause.
     */
    private fun Config.MediatorAttempt.failedCreation(error: Throwable): CXResult.Failure =
        CloudXErrorCode.MEDIATOR_INTERNAL_ERROR.toFailure(
            "Failed to create $mediatorName mediator: ${error.message ?: error.javaClass.simpleName}",
            error,
        )

    /**
     * Used when the map has no entry for the name, for example because the resolver skipped that
     * mediator or it has no app-open factory.
     */
    private fun Config.MediatorAttempt.unavailable(reason: String): CXResult.Failure =
        CloudXErrorCode.MEDIATOR_INITIALIZATION_ERROR.toFailure("$mediatorName mediator $reason")

    fun createAppOpen(
        adUnitId: String,
        attempt: Config.MediatorAttempt,
        adLifecycleTracker: MediatorAdLifecycleTracker,
    ): CXResult<AppOpenWrapper> = create(attempt) {
        // A null lookup falls through the elvis to unavailable(); a found factory always yields a
        // success.
        factories.appOpens[attempt.mediatorName]?.let { factory ->
            val mediator = factory.create(
                MediatorParamsFactory.createAppOpenParams(
                    appContext, adUnitId, attempt.mediatorExtras,
                    component = "${attempt.mediatorName}AppOpenMediator",
                )
            )
            AppOpenMediatorWrapper(adUnitId, attempt.mediatorName, mediator, adLifecycleTracker).toSuccess()
        } ?: attempt.unavailable("has no app-open factory")
    }

    fun createInterstitial(
        adUnitId: String,
        attempt: Config.MediatorAttempt,
        adLifecycleTracker: MediatorAdLifecycleTracker,
    ): CXResult<InterstitialWrapper> = create(attempt) {
        // Same flow as createAppOpen, using the interstitial map and params builder.
        factories.interstitials[attempt.mediatorName]?.let { factory ->
            val mediator = factory.create(
                MediatorParamsFactory.createInterstitialParams(
                    appContext, adUnitId, attempt.mediatorExtras,
                    component = "${attempt.mediatorName}InterstitialMediator",
                )
            )
            InterstitialMediatorWrapper(adUnitId, attempt.mediatorName, mediator, adLifecycleTracker).toSuccess()
        } ?: attempt.unavailable("has no interstitial factory")
    }

    fun createRewarded(
        adUnitId: String,
        attempt: Config.MediatorAttempt,
        adLifecycleTracker: MediatorAdLifecycleTracker,
    ): CXResult<RewardedWrapper> = create(attempt) {
        // Same flow as createAppOpen, using the rewarded map and params builder.
        factories.rewardedAds[attempt.mediatorName]?.let { factory ->
            val mediator = factory.create(
                MediatorParamsFactory.createRewardedParams(
                    appContext, adUnitId, attempt.mediatorExtras,
                    component = "${attempt.mediatorName}RewardedMediator",
                )
            )
            RewardedMediatorWrapper(adUnitId, attempt.mediatorName, mediator, adLifecycleTracker).toSuccess()
        } ?: attempt.unavailable("has no rewarded factory")
    }
}
