/*
 * Wraps values and errors into results; a CloudXErrorCode becomes a Failure by first turning it
 * into a CloudXError through toCloudXError, with an optional message and cause.
 */
package io.cloudx.sdk.internal.util

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError

@Suppress("NOTHING_TO_INLINE")
internal inline fun <T> T.toSuccess(): CXResult.Success<T> =
    CXResult.Success(this)

@Suppress("NOTHING_TO_INLINE")
internal inline fun CloudXError.toFailure(): CXResult.Failure =
    CXResult.Failure(this)

@JvmOverloads
@Suppress("NOTHING_TO_INLINE")
internal inline fun CloudXErrorCode.toFailure(
    message: String? = null,
    cause: Throwable? = null,
): CXResult.Failure =
    toCloudXError(
        message,
        cause,
    ).toFailure()
