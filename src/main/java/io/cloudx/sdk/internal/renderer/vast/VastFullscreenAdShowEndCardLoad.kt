package io.cloudx.sdk.internal.renderer.vast

import io.cloudx.sdk.internal.renderer.vast.endcard.VastEndCardController
import kotlinx.coroutines.CancellationException
import kotlin.time.Duration

/**
 * Loads the prepared end card [html] into the WebView. On success the card is published,
 * otherwise only the Close button is shown. Results for a stale document generation are dropped.
 */
private suspend fun VastFullscreenAd.loadEndCardHtml(
    card: VastEndCardController.EndCard,
    ctaMarkerUrl: String,
    html: String,
    myGen: Long,
    cardCloseDelay: Duration,
    index: Int
) {
    // decConfig must be non-null here; the image creative and close delay are cleared before
    // building the base URL.
    val baseUrl = VastEndCardController.decHtml(
        card.decConfig!!.copy(
            imageCreative = null,
            closeDelayMs = null
        ),
        ctaMarkerUrl = ctaMarkerUrl
    )
    val loaded = try {
        vastWebView.loadPreparedEndCardHtml(html, baseUrl)
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation propagates instead of counting as a failed load.
        throw e
    } catch (e: Exception) {
        // Any other load error is treated as not loaded.
        false
    }
    // The load suspends, so the ad may have been destroyed or finished, or a newer end card
    // started, in the meantime.
    if (destroyed || terminalReported || myGen != endCardDocumentGeneration) return
    endCardTransitionPending = false
    if (loaded) {
        publishEndCard(
            card = card,
            ctaMarkerUrl = ctaMarkerUrl,
            cardCloseDelay = cardCloseDelay,
            index = index,
            myGen = myGen
        )
    } else {
        uiState.value = VastContainerUiState(closeVisible = true)
    }
}
