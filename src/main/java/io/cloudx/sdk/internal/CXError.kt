package io.cloudx.sdk.internal

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode

/**
 * Carries the public error code and message plus internal extras that only the extension
 * properties below expose.
 */
internal data class CXError(
    override val code: CloudXErrorCode,
    override val message: String,
    override val cause: Throwable?,
    /** Wire error code reported for this failure, if any. */
    internal val wireErrorCode: Int? = null,
    /** Config response payload, used for no-fill parsing; null if absent. */
    internal val configPayload: String? = null
) : CloudXError {
    override val formattedMessage: String get() = "${code.name} (${code.code}): $message"

    /**
     * Leaves out wireErrorCode and configPayload, so a possibly large payload never reaches log
     * output.
     */
    override fun toString(): String = "CXError(code=$code, message=$message, cause=$cause)"
}

/** The config response payload for no-fill parsing, or null. */
val CloudXError.noFillConfigPayload: String?
    get() = (this as? CXError)?.configPayload

/** The wire error code of the failure, or null. */
val CloudXError.wireErrorCode: Int?
    get() = (this as? CXError)?.wireErrorCode
