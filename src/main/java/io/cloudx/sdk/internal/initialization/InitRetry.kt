package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.config.MissingAuctionEndpointException
import io.cloudx.sdk.internal.httpclient.RetryAfterException

/**
 * True when init failed in a way that retrying cannot fix: a rejected app key, a disabled SDK,
 * no configured networks, no adapters found, or an invalid response caused by a missing
 * auction endpoint.
 */
internal fun isTerminalInitError(error: CloudXError): Boolean = with(error) {
    code == CloudXErrorCode.INVALID_APP_KEY ||
        code == CloudXErrorCode.SDK_DISABLED ||
        code == CloudXErrorCode.NO_NETWORKS_CONFIGURED ||
        code == CloudXErrorCode.NO_ADAPTERS_FOUND ||
        (code == CloudXErrorCode.NETWORK_INVALID_RESPONSE &&
            cause is MissingAuctionEndpointException)
}

/**
 * True when the app key was rejected or the SDK is disabled.
 */
internal fun isRejection(error: CloudXError): Boolean =
    error.code == CloudXErrorCode.INVALID_APP_KEY || error.code == CloudXErrorCode.SDK_DISABLED

/**
 * The server-requested backoff (ms) carried by a [RetryAfterException] cause, or 0 when the
 * cause is not a [RetryAfterException].
 */
internal fun retryAfterMs(error: CloudXError): Long =
    (error.cause as? RetryAfterException)?.delayMs ?: 0L
