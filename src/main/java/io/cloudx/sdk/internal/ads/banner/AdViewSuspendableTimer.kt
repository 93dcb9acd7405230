/*
 * Runs a refresh timer that counts down only while the banner container is visible (or the
 * visibility check is bypassed), auto-refresh is enabled and no inline video is playing. Every
 * input change goes through updateTimerState, which re-evaluates that rule and resumes or pauses
 * the timer. These inputs are visibility collected on the main scope, the bypass setter, pause and
 * resume, and inline-video toggles. awaitTimeout resets the countdown, then applies the rule
 * before suspending. destroy cancels the collecting scope and the timer.
 */
package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.CloudXDestroyable
import io.cloudx.sdk.internal.common.SuspendableTimer
import io.cloudx.sdk.internal.util.ThreadUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

internal class AdViewSuspendableTimer(
    bannerContainerVisibility: StateFlow<Boolean>,
    isAutoRefreshEnabled: Boolean = true,
    private val suspendableTimer: SuspendableTimer = SuspendableTimer(),
    private val scope: CoroutineScope = ThreadUtils.createMainScope("AdViewSuspendableTimer")
) : CloudXDestroyable {

    var bypassVisibilityCheck: Boolean = false
        set(value) {
            field = value
            updateTimerState()
        }

    private var isInlineVideoActive: Boolean = false

    /**
     * Starts false, so the timer stays paused until the collector sees a visible container.
     */
    internal var isVisible: Boolean = false

    var isAutoRefreshEnabled: Boolean = isAutoRefreshEnabled
        private set

    init {
        scope.launch {
            bannerContainerVisibility.collect { isVisible = it; updateTimerState() }
        }
    }

    private fun resumeOrPause(timer: SuspendableTimer, condition: Boolean) {
        if (condition) timer.resume() else timer.pause()
    }

    internal fun updateTimerState() {
        val shouldRun =
            (isVisible || bypassVisibilityCheck) && isAutoRefreshEnabled && !isInlineVideoActive
        resumeOrPause(suspendableTimer, shouldRun)
    }

    suspend fun awaitTimeout(millis: Long) {
        suspendableTimer.reset(millis, false)
        // Re-applies the run rule after the reset so the new countdown starts in the right running
        // or paused state.
        updateTimerState()
        suspendableTimer.awaitTimeout()
    }

    override fun destroy() {
        scope.cancel()
        suspendableTimer.destroy()
    }

    fun pause() {
        isAutoRefreshEnabled = false
        updateTimerState()
    }

    fun resume() {
        isAutoRefreshEnabled = true
        updateTimerState()
    }

    /**
     * Marks inline video playback as active or finished. While active, the timer stays frozen. When
     * playback ends and [resetMillis] is given, the timer is reset to [resetMillis].
     */
    fun setInlineVideoActive(active: Boolean, resetMillis: Long? = null) {
        // An unchanged state returns early, so a repeated "ended" call cannot reset the timer
        // again.
        if (isInlineVideoActive == active) return
        isInlineVideoActive = active
        if (!active && resetMillis != null) {
            suspendableTimer.reset(resetMillis, false)
        }
        updateTimerState()
    }
}
