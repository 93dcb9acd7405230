package io.cloudx.sdk.internal.renderer.vast

import kotlinx.coroutines.delay

// After the timeout, exposes the inline controls unless the video has completed.
internal suspend fun VastFullscreenAd.escapeHatch(timeoutMillis: Long) {
    delay(timeoutMillis)
    // A completed video already has its end state, so the hatch leaves it untouched.
    if (!videoCompleted) {
        // Rewarded ads also drop the countdown and skip, so only the inline controls remain.
        uiState.value = if (isRewarded) {
            uiState.value.copy(
                countdownSeconds = null,
                skipVisible = false,
                controlsVisible = true,
            )
        } else {
            uiState.value.copy(controlsVisible = true)
        }
    }
}
