package com.moloco.sdk.internal.error.crash.data.network

/** Outcome of a crash-report POST. */
sealed class UploadResult {
    /**
     * A 2xx status of any kind maps here.
     */
    data object Success : UploadResult()

    /** 400..499 other than 429. */
    class HttpError(val statusCode: Int) : UploadResult()

    /** 429 with an optional server-supplied back-off. */
    class RetryAfter(val delayMs: Long?) : UploadResult()

    /** Transport exception or any other status code. */
    data object NetworkFailure : UploadResult()
}
