/*
 * Resolves a VAST XML string to an inline ad by parsing it repeatedly. Each time the parser yields
 * a wrapper, the wrapper is recorded and the XML its ad tag URI points to is downloaded. resolve
 * drives the loop, fetch performs each bounded HTTPS download, and flatten merges the recorded
 * wrappers into the final inline ad. Every parse, fetch or depth failure passes through
 * withWrapperErrors, so it carries the Error URLs of the wrappers seen so far. Per-document state
 * lives in locals of resolve.
 */
package io.cloudx.sdk.internal.renderer.vast

import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.util.withIOContext
import java.io.IOException
import java.io.InterruptedIOException
import java.nio.charset.StandardCharsets
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Walks `VASTAdTagURI` chains until an inline ad is found, merging the wrappers' tracking
 * into it. Bounded by [MAX_WRAPPER_DEPTH]; a cycle of URLs is caught by the depth bound.
 */
internal class VastWrapperResolver(
    private val parser: VastParser,
    httpClient: OkHttpClient,
    fetchTimeout: Duration = WRAPPER_FETCH_TIMEOUT,
) {
    internal companion object {
        /** Maximum number of wrapper levels followed. */
        const val MAX_WRAPPER_DEPTH = 5

        /** Largest wrapper response body accepted, in bytes. */
        const val MAX_WRAPPER_RESPONSE_BYTES = 2 * 1024 * 1024

        /**
         * Applied as the whole-call timeout of the derived client, covering connect, redirects and
         * reading the body.
         */
        val WRAPPER_FETCH_TIMEOUT = 5.seconds
    }

    // Derived client sharing the pool, with the fetch timeout and connection retries off.
    private val httpClient = httpClient.newBuilder()
        .callTimeout(fetchTimeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)
        .retryOnConnectionFailure(false)
        .build()


    /**
     * Downloads one wrapper target and returns its body as text, or a failure with VAST code 300,
     * or 301 on timeout.
     */
    private suspend fun fetch(adTagUri: String): CXResult<String> {
        if (!adTagUri.startsWith("https://", ignoreCase = true)) {
            return vastFailure(
                errorCode = 300,
                message = "VASTAdTagURI must be HTTPS: $adTagUri",
            )
        }
        val url = adTagUri.toHttpUrlOrNull()
            ?: return vastFailure(errorCode = 300, message = "Invalid VASTAdTagURI: $adTagUri")

        return withIOContext {
            try {
                httpClient.newCall(Request.Builder().url(url).get().build())
                    .execute()
                    .use { response ->
                        if (!response.isSuccessful) {
                            return@use vastFailure(
                                errorCode = 300,
                                message = "Wrapper fetch returned HTTP ${response.code}.",
                            )
                        }
                        val body = response.body
                            ?: return@use vastFailure(
                                errorCode = 300,
                                message = "Wrapper fetch returned an empty body.",
                            )
                        val source = body.source()
                        // request returns true only once the buffer holds the limit plus one byte.
                        // A 2 MiB body passes and one of 2 MiB plus 1 byte fails. When it returns
                        // false, the source is exhausted and the whole body is already buffered
                        // for readString.
                        if (source.request(MAX_WRAPPER_RESPONSE_BYTES + 1L)) {
                            return@use vastFailure(
                                errorCode = 300,
                                message = "Wrapper response exceeds $MAX_WRAPPER_RESPONSE_BYTES bytes.",
                            )
                        }
                        val charset = body.contentType()?.charset(StandardCharsets.UTF_8)
                            ?: StandardCharsets.UTF_8
                        source.buffer.readString(charset).toSuccess()
                    }
            } catch (e: CancellationException) {
                // Rethrown so coroutine cancellation is not turned into a VAST failure.
                throw e
            } catch (e: InterruptedIOException) {
                // Caught before IOException because it is a subclass, and the call timeout
                // surfaces as this type.
                vastFailure(errorCode = 301, message = "Wrapper fetch timed out: $adTagUri", cause = e)
            } catch (e: IOException) {
                vastFailure(errorCode = 300, message = "Wrapper fetch failed: ${e.message}", cause = e)
            }
        }
    }

    /**
     * Merges the wrapper chain into the inline ad: impressions, errors, viewability,
     * verifications, companions and the linear tracking, progress and click tracking
     * are combined across the chain and de-duplicated; everything else comes from the
     * inline.
     */
    private fun flatten(inline: VastAd, wrapperAds: List<VastAd>): VastAd {
        if (wrapperAds.isEmpty()) return inline
        // Wrappers come first, outermost first, so the merged lists keep that order and distinct
        // drops later duplicates.
        val all = wrapperAds + inline
        // LinkedHashMap keeps events in first-seen order, and URLs for the same event from every
        // level are appended before de-duplication.
        val mergedTracking = LinkedHashMap<VastTrackingEvent, MutableList<String>>().apply {
            for (ad in all) for ((event, urls) in ad.linear.trackingEvents) {
                getOrPut(event) { mutableListOf() }.addAll(urls)
            }
        }
        // Progress events are regrouped by offset, so two levels with the same offset become one
        // VastProgressEvent holding both URL lists.
        val mergedProgress = LinkedHashMap<VastSkipOffset, MutableList<String>>().apply {
            for (ad in all) for (event in ad.linear.progressEvents) {
                getOrPut(event.offset) { mutableListOf() }.addAll(event.urls)
            }
        }
        // Companions are the only list placed inline-first, so the inline's entries stay ahead of
        // the wrapper companions.
        return inline.copy(
            impressionUrls = (wrapperAds.flatMap { it.impressionUrls } + inline.impressionUrls).distinct(),
            errorUrls = (wrapperAds.flatMap { it.errorUrls } + inline.errorUrls).distinct(),
            viewableImpressionUrls =
                (wrapperAds.flatMap { it.viewableImpressionUrls } + inline.viewableImpressionUrls).distinct(),
            notViewableImpressionUrls =
                (wrapperAds.flatMap { it.notViewableImpressionUrls } + inline.notViewableImpressionUrls).distinct(),
            verifications = (wrapperAds.flatMap { it.verifications } + inline.verifications).distinct(),
            companions = (inline.companions + wrapperAds.flatMap { it.companions }).distinct(),
            linear = inline.linear.copy(
                trackingEvents = mergedTracking.mapValues { (_, urls) -> urls.distinct() },
                progressEvents = mergedProgress.map { (offset, urls) ->
                    VastProgressEvent(offset = offset, urls = urls.distinct())
                },
                clickTrackingUrls =
                    (wrapperAds.flatMap { it.linear.clickTrackingUrls } + inline.linear.clickTrackingUrls).distinct(),
            ),
        )
    }

    /**
     * Adds the wrapper chain's `<Error>` URLs to a failure caused by a [VastException];
     * any other failure passes through untouched.
     */
    private fun CXResult.Failure.withWrapperErrors(wrapperAds: List<VastAd>): CXResult.Failure {
        val cause = error.cause
        // Only a VastException cause carries the VAST error code needed to rebuild the failure.
        if (cause !is VastException) return this
        // URLs already on the exception come first, then those of every wrapper parsed so far.
        val wrapperUrls = (cause.wrapperErrorUrls + wrapperAds.flatMap { it.errorUrls }).distinct()
        if (wrapperUrls.isEmpty()) return this
        return vastFailure(
            errorCode = cause.vastErrorCode,
            message = cause.message ?: "VAST wrapper error",
            cause = cause.cause,
            wrapperUrls = wrapperUrls,
        )
    }

    /**
     * Resolves [rootXml] to an inline [VastResolvedAd], following wrappers.
     * Fails with [vastFailure] on the wrapper depth bound or on any fetch/parse error down
     * the chain; such failures carry the wrapper chain's accumulated `<Error>` URLs.
     */
    suspend fun resolve(rootXml: String): CXResult<VastResolvedAd> {
        // Collected outermost first and read both by flatten and by every failure path.
        val wrapperAds = mutableListOf<VastAd>()
        var depth = 0
        var currentXml = rootXml
        while (true) {
            val document = when (val parsed = parser.parse(currentXml)) {
                is CXResult.Failure -> return parsed.withWrapperErrors(wrapperAds)
                is CXResult.Success -> parsed.value
            }
            when (document) {
                is VastDocument.Inline ->
                    return VastResolvedAd(
                        ad = flatten(document.ad, wrapperAds),
                        wrapperDepth = depth,
                    ).toSuccess()
                is VastDocument.Wrapper -> {
                    // Recorded before the depth check so that the failure for an over-long chain
                    // still reports this wrapper's Error URLs.
                    wrapperAds.add(document.wrapperAd)
                    // With the bound of 5, five wrappers followed by an inline resolve with
                    // wrapperDepth 5. A sixth wrapper fails with code 302 before its tag is
                    // fetched, and a URL cycle ends the same way.
                    depth++
                    if (depth > MAX_WRAPPER_DEPTH) {
                        return vastFailure(
                            errorCode = 302,
                            message = "VAST wrapper chain exceeds $MAX_WRAPPER_DEPTH levels.",
                        ).withWrapperErrors(wrapperAds)
                    }
                    // A successful fetch only replaces the XML, and the next iteration parses it,
                    // so a parse failure of fetched content also gets the wrapper Error URLs.
                    when (val fetched = fetch(document.adTagUri)) {
                        is CXResult.Failure -> return fetched.withWrapperErrors(wrapperAds)
                        is CXResult.Success -> currentXml = fetched.value
                    }
                }
            }
        }
    }
}
