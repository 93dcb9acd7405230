package io.cloudx.sdk.internal.renderer.vast

import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.util.withIOContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.Collections
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

/**
 * Fires VAST tracking URLs as https GET beacons, with per-URL de-duplication per event key.
 */
internal class VastEventTracker(
    httpClient: OkHttpClient,
    private val scope: CoroutineScope,
    private val telemetry: RendererTelemetry,
    /** Scope used for the not-viewable impression beacons. */
    private val teardownScope: CoroutineScope = TEARDOWN_SCOPE,
) {
    /** Copy of the given client with redirects disabled. */
    private val httpClient = httpClient.newBuilder().followRedirects(false).build()

    /** Every attempted (eventKey, url) pair — double-fire guard. */
    private val firedKeys: MutableSet<String> = Collections.newSetFromMap(ConcurrentHashMap())

    /** Event keys for which fire() received at least one URL. */
    private val requestedEventKeys: MutableSet<String> = Collections.newSetFromMap(ConcurrentHashMap())

    private fun drop(eventKey: String, reason: String) {
        telemetry.track("renderer_vast_tracker_dropped", reason)
        CXLogger.d(TAG, "Dropped VAST tracker for '$eventKey': $reason")
    }

    private fun fire(
        eventKey: String,
        urls: List<String>,
        macros: VastMacroValues,
        launchScope: CoroutineScope = scope,
    ) {
        // An event key counts as requested even when every URL is later dropped or already fired.
        if (urls.isNotEmpty()) requestedEventKeys.add(eventKey)
        urls.forEach { raw ->
            if (!firedKeys.add("$eventKey|$raw")) return@forEach // double-fire guard per URL
            // A URL with no colon yields an empty scheme and is dropped as disallowed_scheme.
            val scheme = raw.trim().substringBefore(':', "").lowercase(Locale.ROOT)
            if (scheme != "https") {
                // Non-https is dropped, never coerced
                drop(
                    eventKey,
                    if (scheme == "http") "https_required" else "disallowed_scheme",
                )
                return@forEach
            }
            // Length and syntax are checked after substitution, since macro values can lengthen or
            // break the URL.
            val substituted = VastMacros.substitute(raw, macros)
            // Limit is 10240 characters of the substituted URL.
            if (substituted.length > MAX_TRACKER_URL_LENGTH) {
                drop(eventKey, "url_length_exceeded")
                return@forEach
            }
            if (substituted.toHttpUrlOrNull() == null) {
                drop(eventKey, "invalid_url")
                return@forEach
            }
            // One coroutine per URL, so a slow or failing beacon does not delay the others.
            launchScope.launch { fireBeacon(eventKey, substituted) }
        }
    }

    private suspend fun fireBeacon(eventKey: String, url: String) {
        // execute() blocks, so run on the IO context. Failures are dropped and logged;
        // cancellation is rethrown.
        withIOContext {
            try {
                // Redirects are disabled on this client, so a 3xx response is not followed and
                // still counts as success.
                httpClient.newCall(Request.Builder().url(url).get().build()).execute().use { response ->
                    if (response.code !in 200..399) drop(eventKey, "http_failure")
                    else CXLogger.d(TAG, "Fired VAST '$eventKey' beacon.") // no URL in the log
                }
            } catch (ce: CancellationException) {
                // Rethrown so cancelling the scope stops the coroutine instead of being reported
                // as an http_failure drop.
                throw ce
            } catch (e: Exception) {
                drop(eventKey, "http_failure")
                CXLogger.d(TAG, "VAST '$eventKey' beacon failed: ${e.message}")
            }
        }
    }

    fun fireProgress(urls: List<String>, macros: VastMacroValues) = fire(PROGRESS_KEY, urls, macros)

    /** A non-null [cardIndex] is appended to the event key. */
    fun fireClickTrackings(urls: List<String>, macros: VastMacroValues, cardIndex: Int? = null) =
        fire(if (cardIndex == null) CLICK_KEY else "$CLICK_KEY:$cardIndex", urls, macros)

    fun fireTrackingEvent(event: VastTrackingEvent, urls: List<String>, macros: VastMacroValues) =
        fire(event.xmlName, urls, macros)

    /**
     * Each card index gets its own key, so the same URL can fire once per card.
     */
    fun fireEndCardSkip(urls: List<String>, macros: VastMacroValues, cardIndex: Int) =
        fire("$END_CARD_SKIP_KEY:$cardIndex", urls, macros)

    /**
     * Each error code gets its own key, so the same URL can fire again for a different code.
     */
    fun fireError(errorUrls: List<String>, vastErrorCode: Int, assetUri: String?) =
        fire("$ERROR_KEY:$vastErrorCode", errorUrls, VastMacroValues(null, assetUri, vastErrorCode))

    fun fireImpressions(urls: List<String>, macros: VastMacroValues) = fire(IMPRESSION_KEY, urls, macros)
    /** Launched on [teardownScope] instead of the tracker's own scope. */
    fun fireNotViewableImpressions(urls: List<String>, macros: VastMacroValues) =
        fire(NOT_VIEWABLE_IMPRESSION_KEY, urls, macros, launchScope = teardownScope)
    fun fireViewableImpressions(urls: List<String>, macros: VastMacroValues) =
        fire(VIEWABLE_IMPRESSION_KEY, urls, macros)

    /** True once fire() got a nonempty URL list for [eventKey], whether or not a beacon was sent. */
    fun wasRequested(eventKey: String): Boolean = eventKey in requestedEventKeys

    companion object {
        /** Event keys; tracking events use their `xmlName` as the key. */
        const val PROGRESS_KEY = "progress"
        const val CLICK_KEY = "click"
        const val END_CARD_SKIP_KEY = "endCardSkip"
        const val ERROR_KEY = "error"
        const val IMPRESSION_KEY = "impression"
        const val NOT_VIEWABLE_IMPRESSION_KEY = "notViewableImpression"
        const val VIEWABLE_IMPRESSION_KEY = "viewableImpression"

        const val MAX_TRACKER_URL_LENGTH = 10240

        /**
         * SupervisorJob keeps one failed beacon from cancelling other teardown beacons; this scope
         * is never cancelled here.
         */
        private val TEARDOWN_SCOPE = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        private const val TAG = "VastEventTracker"
    }
}
