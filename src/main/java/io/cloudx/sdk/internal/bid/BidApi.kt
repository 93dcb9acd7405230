/*
 * Requests a bid from the auction endpoint and turns the outcome into a CXResult holding a
 * BidResponse. requestBid first asks the override loader: a loaded override is parsed as if the
 * server had sent it, and an override failure is returned unchanged, so neither case touches the
 * network. Otherwise it resolves settings, builds a tagged POST, runs it with retries on the IO
 * context, and maps status codes and exceptions to CloudX error codes. Every successful body goes
 * through parseSuccessBid, which stamps the receive time.
 */
package io.cloudx.sdk.internal.bid

import android.content.Context
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.httpclient.CXRequestType
import io.cloudx.sdk.internal.httpclient.CloudXHttpClient
import io.cloudx.sdk.internal.httpclient.JSON_MEDIA_TYPE
import io.cloudx.sdk.internal.httpclient.MediatorAttemptPayloadTag
import io.cloudx.sdk.internal.httpclient.RetryStrategy
import io.cloudx.sdk.internal.httpclient.executeWithRetry
import io.cloudx.sdk.internal.httpclient.markInternal
import io.cloudx.sdk.internal.httpclient.retryAfterOrNull
import io.cloudx.sdk.internal.httpclient.standardCloudXNoContentHandler
import io.cloudx.sdk.internal.httpclient.withBearerAuth
import io.cloudx.sdk.internal.httpclient.withPayloadVersionV3
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.withIOContext
import io.cloudx.sdk.toCloudXError
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.InterruptedIOException
import java.io.IOException
import java.util.concurrent.CancellationException

internal class BidApi(
    context: Context,
    private val settingsProvider: () -> BidApiSettings?,
    private val eventTelemetryTracker: EventTelemetryTracker,
    private val bidResponseOverrideLoader: BidResponseOverrideLoader,
    private val httpClientFor: (String) -> OkHttpClient = { url ->
        CloudXHttpClient.gzipClientFor(context, url)
    },
    private val timeProvider: TimeProviderService = TimeProviderService(),
    /** On HTTP 200, the raw bid JSON is handed off before parsing. */
    internal val configSignalSink: AuctionConfigSignalSink = AuctionConfigSignalSink.None,
) {

    // The elapsed-realtime stamp is taken before parsing, so receivedAtElapsedRealtime marks when
    // the body arrived rather than when parsing finished; a parse failure is passed back as is,
    // without a stamp.
    private suspend fun parseSuccessBid(json: String): CXResult<BidResponse> {
        val base = timeProvider.elapsedRealtime()
        return when (val r = jsonToBidResponse(json, eventTelemetryTracker)) {
            is CXResult.Success -> CXResult.Success(r.value.copy(receivedAtElapsedRealtime = base))
            is CXResult.Failure -> r
        }
    }

    suspend fun requestBid(
        appKey: String,
        payload: BidRequestPayload,
        telemetryAuction: TelemetryAuctionContext,
        /** When null, the settings come from [settingsProvider]. */
        settings: BidApiSettings? = null,
        /** Mediator-attempt JSON attached to the request as a tag. Empty to skip it. */
        mediatorAttemptPayload: String = "",
    ): CXResult<BidResponse> {
        // The override is checked before settings are resolved, so it applies even when the ad
        // unit has no settings. Only a result that is neither Success nor Failure goes on to the
        // real request.
        val overrideResult = bidResponseOverrideLoader.loadBidResponseOverride()

        if (overrideResult is CXResult.Success) {
            return parseSuccessBid(overrideResult.value)
        }

        if (overrideResult is CXResult.Failure) {
            return overrideResult
        }

        // Explicit settings take priority over settingsProvider. If both are null, the call fails
        // with INVALID_AD_UNIT before any request is built.
        val effective =
            settings ?: settingsProvider() ?: return CXResult.Failure(
                CloudXErrorCode.INVALID_AD_UNIT.toCloudXError(
                    "Ad unit is no longer in the SDK configuration",
                ),
            )
        // Tags are keyed by class, so code that handles the request later can find the request
        // type, the telemetry context and, only when it is non-empty, the mediator-attempt
        // payload.
        val request = Request.Builder()
            .url(effective.endpointUrl)
            .withBearerAuth(appKey)
            .withPayloadVersionV3()
            .markInternal()
            .tag(CXRequestType::class.java, CXRequestType.BID)
            .tag(TelemetryAuctionContext::class.java, telemetryAuction)
            .apply {
                if (mediatorAttemptPayload.isNotEmpty()) {
                    tag(MediatorAttemptPayloadTag::class.java, MediatorAttemptPayloadTag(mediatorAttemptPayload))
                }
            }
            .post(payload.bodyJson.toRequestBody(JSON_MEDIA_TYPE))
            .build()
        val client = httpClientFor(effective.endpointUrl)
        // The retry strategy is constant with effective.maxRetries, and a null timeoutMillis is
        // passed to executeWithRetry unchanged.
        val retryStrategy = RetryStrategy.Constant(effective.maxRetries)
        val timeoutMillis: Long? = effective.timeoutMillis
        val onNoContentSuccess = standardCloudXNoContentHandler()

        return withIOContext {
            try {
                client.executeWithRetry(
                    request,
                    retryStrategy,
                    timeoutMillis,
                ).use { response ->
                    val body = response.body?.string() ?: ""
                    // The body is read once before the status switch, so every branch can use it;
                    // a missing body becomes an empty string.
                    when (response.code) {
                        // The raw bid JSON goes to the config signal sink before parsing.
                        200 -> {
                            // The sink gets the raw body even if parsing below then fails.
                            configSignalSink.onAuctionResponse(body)
                            parseSuccessBid(body)
                        }
                        204 -> onNoContentSuccess(response, body)
                        // This branch comes before the 400..499 range because a when takes the
                        // first match, so 429 becomes NETWORK_TOO_MANY_REQUESTS with the
                        // Retry-After value as its cause.
                        429 -> CloudXErrorCode.NETWORK_TOO_MANY_REQUESTS.toFailure(
                            cause = response.retryAfterOrNull(),
                        )
                        // 401 gives the same NETWORK_CLIENT_ERROR result as the general 4xx range
                        // below.
                        401 -> CloudXErrorCode.NETWORK_CLIENT_ERROR.toFailure(
                            "HTTP ${response.code}: $body"
                        )
                        in 400..499 -> CloudXErrorCode.NETWORK_CLIENT_ERROR.toFailure(
                            "HTTP ${response.code}: $body"
                        )
                        in 500..599 -> CloudXErrorCode.NETWORK_SERVER_ERROR.toFailure(
                            "HTTP ${response.code}: $body"
                        )
                        else -> CloudXErrorCode.NETWORK_ERROR.toFailure(
                            "HTTP ${response.code}: $body"
                        )
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the calling coroutine is really cancelled; it comes
                // first so the catch-all Exception branch cannot swallow it.
                throw e
            } catch (e: InterruptedIOException) {
                // InterruptedIOException extends IOException, so it must be caught first; socket
                // timeouts land here as NETWORK_TIMEOUT.
                CloudXErrorCode.NETWORK_TIMEOUT.toFailure(e.message, e)
            } catch (e: IOException) {
                // Other I/O failures, such as a dropped connection, become NETWORK_ERROR.
                CloudXErrorCode.NETWORK_ERROR.toFailure(e.message, e)
            } catch (e: Exception) {
                // Any other exception thrown while executing or parsing becomes INTERNAL_ERROR
                // instead of escaping the call.
                CloudXErrorCode.INTERNAL_ERROR.toFailure(e.message, e)
            }
        }
    }
}
