/*
 * Tries to bring a fullscreen ad display back after something outside the ad destroyed it, and
 * reports each outcome as a diagnostic event. The factory builds a recoverer only when the feature
 * flag is on, and starts it at once. start follows visibility messages for this opportunity and
 * records when the display went hidden. When handleExternalDestroy runs, it consumes the
 * task-removal flag and calls attemptDisplayRecovery. That method runs its guard checks, waits for
 * a focused host activity, relaunches the display from that host and waits for the display to
 * report ready.
 */
package com.unity3d.ads.adplayer

import android.content.Context
import com.unity3d.ads.core.data.model.AdObject
import com.unity3d.ads.core.data.repository.FocusRepository
import com.unity3d.ads.core.data.repository.OrientationRepository
import com.unity3d.ads.core.data.repository.SessionRepository
import com.unity3d.ads.core.domain.SendDiagnosticEvent
import kotlinx.coroutines.CoroutineScope
import android.content.Intent
import android.os.SystemClock
import com.unity3d.ads.core.data.repository.FocusState
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart
import org.json.JSONObject

fun displayRecovererFactory(
    sessionRepository: SessionRepository,
    focusRepository: FocusRepository,
    sendDiagnosticEvent: SendDiagnosticEvent,
    context: Context,
    orientationRepository: OrientationRepository,
): DisplayRecovererFactory =
    DisplayRecovererFactory { opportunityId: String, adObject: AdObject?, showOptions: AndroidShowOptions, scope: CoroutineScope ->
        if (!sessionRepository.getFeatureFlags().recoverFullscreenDisplayEnabled) {
            // With the flag off, no recoverer is built or started.
            null
        } else {
            DisplayRecoverer(
                opportunityId = opportunityId,
                adObject = adObject,
                sessionRepository = sessionRepository,
                focusRepository = focusRepository,
                diagnosticLogger = sendDiagnosticEvent,
                context = context,
                orientationRepository = orientationRepository,
                showOptions = showOptions,
            ).also { it.start(scope) }
        }
    }

/**
 * Recovers the fullscreen WebView display after it is destroyed externally.
 */
internal class DisplayRecoverer(
    private val opportunityId: String,
    private val adObject: AdObject?,
    private val sessionRepository: SessionRepository,
    private val focusRepository: FocusRepository,
    private val sendDiagnosticEvent: SendDiagnosticEvent,
    private val context: Context,
    private val orientationRepository: OrientationRepository,
    private val showOptions: AndroidShowOptions,
) {

    companion object {
        /**
         * Every relaunch intent built by getIntent sets this extra to true.
         */
        const val EXTRA_RECOVERY_REATTACH = "isRecoveryReattach"

        /**
         * Used whenever the feature flag value is 0.
         */
        const val DEFAULT_MAX_BACKGROUND_AGE_MS = 30_000L

        /**
         * Each of the two waits, for a host and for readiness, has its own 5 s limit, so one
         * attempt can take about 10 s.
         */
        private const val RECOVERY_TIMEOUT_MS = 5_000L
    }

    /**
     * The first handleExternalDestroy sets this, and only a successful recovery clears it. After a
     * skipped or failed recovery, every later call returns true without doing anything.
     */
    private val incidentInProgress = AtomicBoolean(false)

    /**
     * Timestamp of when the display was hidden, 0 if currently visible.
     * Used to enforce a maximum time in the background before allowing recovery
     */
    private val displayHiddenAtMs = AtomicLong(0L)

    /**
     * Relaunches the display in the current foreground host and waits until it reports ready.
     */
    private suspend fun attemptDisplayRecovery(taskRemoved: Boolean): Boolean {
        sendDiagnosticEvent("native_show_display_recovery_attempt", adObject = adObject)

        if (adObject?.webViewLessLoadingRequiredData != null) {
            fail("webview_less_unsupported")
            return false
        }

        if (taskRemoved) {
            fail("task_removed")
            return false
        }

        val hiddenAt = displayHiddenAtMs.get()
        // A hiddenAt of 0 means the display is visible, so the check is skipped. Example: hidden
        // at 100_000 ms, now 131_000 ms, with a 30_000 ms limit, gives an age of 31_000 ms, which
        // fails.
        if (hiddenAt != 0L && SystemClock.elapsedRealtime() - hiddenAt > maxBackgroundAgeMs()) {
            fail("background_age_exceeded")
            return false
        }

        val foregroundHost = withTimeoutOrNull(RECOVERY_TIMEOUT_MS) {
            // Skips states that are not Focused, activity references that have been cleared, and
            // the fullscreen display itself. The first activity that passes becomes the host.
            focusRepository.focusState
                .mapNotNull { state ->
                    (state as? FocusState.Focused)
                        ?.activity
                        ?.get()
                        ?.takeIf { it !is FullScreenWebViewDisplay }
                }
                .first()
        }
        if (foregroundHost == null) {
            fail("foreground_timeout")
            return false
        }
        val advertisedHost = adObject?.activity?.get()
        // Checked only while the ad object still holds a live activity. The comparison is by
        // identity, not equality.
        if (advertisedHost != null && advertisedHost !== foregroundHost) {
            fail("host_mismatch")
            return false
        }

        val displayReady = withTimeoutOrNull(RECOVERY_TIMEOUT_MS) {
            coroutineScope {
                // Completes once the collector has subscribed. The launch waits on it, so a
                // DisplayReady sent right after the launch has a listener.
                val listenerReady = CompletableDeferred<Unit>()
                val ready = async {
                    AndroidFullscreenWebViewAdPlayer.displayMessages
                        .onStart { listenerReady.complete(Unit) }
                        .first { it is DisplayMessage.DisplayReady && it.opportunityId == opportunityId }
                }
                listenerReady.await()

                val launched = launchDisplay(foregroundHost)
                if (launched.isFailure) {
                    // Cancelling the waiter lets coroutineScope finish at once, instead of waiting
                    // for a message that will never come.
                    ready.cancel()
                    return@coroutineScope null
                }
                ready.await()
            }
        }

        // A failed launch also gives null here, so it is reported as confirm_timeout too.
        return if (displayReady != null) {
            sendDiagnosticEvent("native_show_display_recovery_success", adObject = adObject)
            true
        } else {
            fail("confirm_timeout")
            false
        }
    }

    private fun fail(reason: String) {
        sendDiagnosticEvent(
            "native_show_display_recovery_failure",
            tags = mapOf("reason" to reason),
            adObject = adObject
        )
    }

    private fun getIntent(context: Context, flags: Int): Intent =
        Intent(context, FullScreenWebViewDisplay::class.java).apply {
            putExtra("opportunityId", opportunityId)
            // The show options are added only when they are present, serialized as a JSON string.
            showOptions.unityAdsShowOptions?.let { options ->
                putExtra(
                    "showOptions",
                    JSONObject(options).toString()
                )
            }
            addFlags(flags)
            putExtra(
                "orientation",
                orientationRepository.resumedActivityOrientation.value
            )
            putExtra(EXTRA_RECOVERY_REATTACH, true)
        }

    private fun launchDisplay(context: Context): Result<Unit> {
        // A configured value of 0 selects NEW_TASK | NO_ANIMATION.
        val initialFlags: Int = sessionRepository.nativeConfiguration.overwriteIntentFlagActivity
            .takeIf { it != 0 }
            ?: (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION)
        // If the configured flags throw, the launch is retried once with the default flags. If the
        // default flags were used the first time, the exception is rethrown, and the Result is a
        // failure.
        return runCatching { context.startActivity(getIntent(context, initialFlags)) }
            .recoverCatching {
                // Retry once with the default flags unless they were already used
                if (initialFlags == (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION)) throw it
                context.startActivity(getIntent(context, (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION)))
            }
    }

    private fun maxBackgroundAgeMs(): Long =
        sessionRepository.featureFlags.recoverFullscreenDisplayMaxBackgroundAgeMs
            .takeIf { it != 0 }?.toLong()
            ?: DEFAULT_MAX_BACKGROUND_AGE_MS

    suspend fun handleExternalDestroy(skipRecovery: Boolean): Boolean {
        // A repeat or concurrent call during an open incident returns true without attempting
        // anything.
        if (!incidentInProgress.compareAndSet(false, true)) return true

        val didRecover = try {
            sendDiagnosticEvent("native_show_display_external_destroy", adObject = adObject)

            // Consumed even when skipRecovery is true, so a stale removal cannot leak into a later
            // incident.
            val taskRemoved = AdTaskRemovalDetectionService.consumeTaskRemoved()

            !skipRecovery && attemptDisplayRecovery(taskRemoved)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) {
            false
        }
        // The guard reopens only on success.
        if (didRecover)
            incidentInProgress.set(false)
        return didRecover
    }

    fun start(scope: CoroutineScope) {
        AndroidFullscreenWebViewAdPlayer.displayMessages
            .filterIsInstance<DisplayMessage.VisibilityChanged>()
            .filter { it.opportunityId == opportunityId }
            .onEach { msg ->
                if (msg.isVisible) {
                    displayHiddenAtMs.set(0L)
                } else {
                    // compareAndSet keeps the first hide time, so repeated hidden messages do not
                    // restart the age.
                    displayHiddenAtMs.compareAndSet(0L, SystemClock.elapsedRealtime())
                }
            }
            .launchIn(scope)
    }

    /**
     * Only stops the service. The visibility collector runs until the scope passed to start is
     * cancelled.
     */
    fun stop() { AdTaskRemovalDetectionService.stop(context) }
}
