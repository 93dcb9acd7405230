package io.cloudx.sdk.internal.ads.nativead

import androidx.lifecycle.Lifecycle
import io.cloudx.sdk.internal.ads.LoadedAd
import kotlinx.coroutines.flow.FlowCollector

/**
 * [Lifecycle.Event] collector for [NativeManager]. Pauses / resumes the finite-TTL
 * expiration countdown across host background / foreground transitions.
 */
internal class ForegroundStateCollector(
    private val manager: NativeManager,
    private val loadedAd: LoadedAd<NativeWrapper>,
) : FlowCollector<Lifecycle.Event> {
    override suspend fun emit(value: Lifecycle.Event) {
        // Pause / resume the expiration countdown only while this wrapper is still the
        // current ad, so a stale collector cannot touch a replacement ad's timer.
        val current = manager.currentAd
        // Identity check against the wrapper this collector was built for; stale collectors return
        // without touching timers.
        if (current == null || current.wrapper !== loadedAd.wrapper) {
            return
        }
        when (value) {
            // Backgrounding pauses the countdown so time spent stopped does not count toward
            // expiry.
            Lifecycle.Event.ON_STOP ->
                manager.pauseExpirationTimer()
            // A null deadline means no finite TTL, or that an impression or expiry already cleared
            // it; a non-null job means the countdown is already running.
            Lifecycle.Event.ON_START ->
                // Don't restart the timer if it is already running or if no finite TTL was set.
                if (manager.expirationJob == null && manager.expirationDeadline != null) {
                    manager.resumeExpirationTimer(loadedAd)
                }
            else -> Unit
        }
    }
}
