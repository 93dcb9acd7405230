package io.cloudx.sdk.internal.renderer.vast

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.toCloudXError

/** Map a [CloudXError] carrying a [VastException] back to its VAST error code, or null. */
internal fun CloudXError.toVastErrorCode(): Int? = (cause as? VastException)?.vastErrorCode

/**
 * The VAST media reason tag carried by a [VastException] cause, or null when the cause
 * is not a [VastException] or has no reason.
 */
internal fun CloudXError.toVastMediaReason(): String? = (cause as? VastException)?.mediaReason

/**
 * Wrapper `<Error>` URIs carried by a [VastException] cause, or an empty list when the
 * cause is not a [VastException].
 */
internal fun CloudXError.toVastWrapperErrorUrls(): List<String> =
    (cause as? VastException)?.wrapperErrorUrls ?: emptyList()

/**
 * Build a failure with VAST code attached.
 *
 * VAST failure codes map to [CloudXErrorCode.ADAPTER_INTERNAL_ERROR]; the VAST details
 * ride along in a [VastException] set as the error's cause.
 */
internal fun vastFailure(
    errorCode: Int,
    message: String,
    cause: Throwable? = null,
    wrapperUrls: List<String> = emptyList(),
    mediaReason: String? = null,
): CXResult.Failure = CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError(
    message,
    VastException(errorCode, message, cause, wrapperUrls, mediaReason)
).toFailure()
