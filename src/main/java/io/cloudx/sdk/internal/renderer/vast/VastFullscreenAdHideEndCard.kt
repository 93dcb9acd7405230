package io.cloudx.sdk.internal.renderer.vast

import kotlinx.coroutines.delay
import kotlin.time.Duration

/**
 * Shows the Close button once [cardCloseDelay] has elapsed.
 */
private suspend fun VastFullscreenAd.hideEndCardAfterDelay(cardCloseDelay: Duration) {
    // Close stays hidden if the caller is cancelled before the delay ends.
    delay(cardCloseDelay)
    uiState.value = uiState.value.copy(closeVisible = true)
}
