package io.cloudx.sdk

import io.cloudx.sdk.internal.CXError

/** An SDK failure: its [code], a [message], and the [cause] if one was thrown. */
interface CloudXError {
    val code: CloudXErrorCode
    val message: String
    val cause: Throwable?

    /** "CODE_NAME (code): message". */
    val formattedMessage: String
}

@JvmOverloads
fun CloudXError(code: CloudXErrorCode, message: String = code.description, cause: Throwable? = null): CloudXError =
    CXError(code, message, cause)

/**
 * A null message falls back to the code's description.
 */
@JvmOverloads
fun CloudXErrorCode.toCloudXError(message: String? = null, cause: Throwable? = null) = CloudXError(this, message ?: description, cause)

/**
 * A throwable with a null message gives "Internal error: null".
 */
fun Throwable.toCloudXError() = CloudXError(CloudXErrorCode.INTERNAL_ERROR, "Internal error: $message", this)
