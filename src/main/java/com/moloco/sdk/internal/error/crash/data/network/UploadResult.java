/*
 * Closed set of upload outcomes that callers distinguish by type: an HTTP error carrying its
 * status code, a network failure, success, and a retry request with an optional delay.
 */
package com.moloco.sdk.internal.error.crash.data.network;

public interface UploadResult {

    public static final class HttpError implements UploadResult {

        public final int statusCode;

        public HttpError(int statusCode) {
            this.statusCode = statusCode;
        }
    }

    public static final class NetworkFailure implements UploadResult {
        public static final NetworkFailure INSTANCE = new NetworkFailure();
    }

    public static final class RetryAfter implements UploadResult {
        /**
         * Boxed, so it may be null when no delay accompanies the retry.
         */
        public final Long delayMs;

        public RetryAfter(Long delayMs) {
            this.delayMs = delayMs;
        }

        public final Long getDelayMs() {
            return this.delayMs;
        }
    }

    public static final class Success implements UploadResult {
        public static final Success INSTANCE = new Success();
    }
}
