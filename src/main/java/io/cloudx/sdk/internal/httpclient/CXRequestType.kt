package io.cloudx.sdk.internal.httpclient

/**
 * Request type enum for type-safe request classification.
 *
 * Thread-Safe: Yes (immutable enum values)
 */
internal enum class CXRequestType {
    /**
     * The order of the constants fixes their ordinal values.
     */
    CONFIG,
    BID,
    ARBITER
}
