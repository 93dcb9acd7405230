package io.cloudx.sdk.internal.renderer.vast

import kotlinx.coroutines.flow.combine

/**
 * Tracks companion readiness: the companion counts as ready once its page has loaded without a
 * load error. A reported companion load failure clears the markup and shows the Close button.
 */
private suspend fun VastFullscreenAd.observeCompanionReady() {
    // This re-evaluates whenever any of the three flows emits.
    combine(
        vastWebView.isPageLoaded,
        vastWebView.lastLoadError,
        vastWebView.companionLoadFailed
    ) { loaded, lastError, loadFailed ->
        Pair(loaded && lastError == null, loadFailed)
    }.collect { (loaded, loadFailed) ->
        companionReady = loaded
        if (loadFailed) {
            companionLoadFailed = true
            // Failure is sticky: nothing here clears the flag when a later emission reports no
            // failure.
            uiState.value = uiState.value.copy(closeVisible = true)
        }
        // Once the companion page has loaded, the pending load job is no longer needed.
        if (loaded) companionLoadJob?.cancel()
        updateCompanionExposure()
    }
}
