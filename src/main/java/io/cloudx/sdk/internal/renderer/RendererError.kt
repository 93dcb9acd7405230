/*
 * Models WebView renderer failures as a sealed set of error types. Each one turns itself into a
 * CloudXError with code ADAPTER_INTERNAL_ERROR, whose cause is a RendererError.Exception carrying
 * the failure category. Extension functions later read that cause back out of a CloudXError to get
 * a reason token, an error domain and a numeric code. emitRendererFailure uses these values to
 * pick the metric name and the fields it tracks.
 */
package io.cloudx.sdk.internal.renderer

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError

/**
 * Error hierarchy for renderer failures.
 *
 * Each error converts into a typed [CloudXError] via [RendererError.toCloudXError].
 */
internal sealed interface RendererError {
    /** Category of the failure. */
    val category: Category

    /**
     * The underlying throwable, if any. Among the types below only LoadCallFailed supplies one;
     * the others fix it to null.
     */
    val cause: Throwable?

    enum class Category {
        LoadCallFailed,
        MainFrameLoadFailed,
        RenderProcessGone,
        DocumentStartScriptUnsupported,
        BridgeUnsupported,
        UnrecoverableWebViewError,
    }

    /**
     * Used when starting the load throws. The thrown value becomes the cause of the wrapped
     * RendererError.Exception, so it sits two levels below the CloudXError.
     */
    data class LoadCallFailed(private val rendererName: String, override val cause: Throwable) : RendererError {
        override val category = Category.LoadCallFailed

        /**
         * This call has three named arguments, so it resolves to the file-level helper and not to
         * this no-argument member. The same holds in every type below.
         */
        override fun toCloudXError(): CloudXError =
            toCloudXError(
                code = CloudXErrorCode.ADAPTER_INTERNAL_ERROR,
                description = "$rendererName failed to start loading creative HTML.",
                cause = Exception(
                    category = category,
                    message = "$rendererName failed to start loading creative HTML.",
                    cause = cause,
                ),
            )
    }

    /**
     * Reports a failed main-frame load. description and failingUrl go into the message, and
     * errorCode, when given, is carried on the exception for toRendererErrorCode.
     */
    data class MainFrameLoadFailed(
        private val rendererName: String,
        private val description: String,
        private val failingUrl: String,
        private val errorCode: Int? = null,
    ) : RendererError {
        override val cause: Throwable? = null
        override val category = Category.MainFrameLoadFailed

        override fun toCloudXError(): CloudXError {
            val message = "$rendererName main-frame load failed: $description ($failingUrl)"
            return toCloudXError(
                code = CloudXErrorCode.ADAPTER_INTERNAL_ERROR,
                description = message,
                cause = Exception(category = category, message = message, errorCode = errorCode),
            )
        }
    }

    data class RenderProcessGone(private val rendererName: String) : RendererError {
        override val cause: Throwable? = null
        override val category = Category.RenderProcessGone

        override fun toCloudXError(): CloudXError {
            val message = "$rendererName render process exited unexpectedly."
            return toCloudXError(
                code = CloudXErrorCode.ADAPTER_INTERNAL_ERROR,
                description = message,
                cause = Exception(category = category, message = message),
            )
        }
    }

    data class DocumentStartScriptUnsupported(private val rendererName: String) : RendererError {
        override val cause: Throwable? = null
        override val category = Category.DocumentStartScriptUnsupported

        override fun toCloudXError(): CloudXError {
            val message = "$rendererName requires WebView document-start script injection."
            return toCloudXError(
                code = CloudXErrorCode.ADAPTER_INTERNAL_ERROR,
                description = message,
                cause = Exception(category = category, message = message),
            )
        }
    }

    data class BridgeUnsupported(private val rendererName: String) : RendererError {
        override val cause: Throwable? = null
        override val category = Category.BridgeUnsupported

        override fun toCloudXError(): CloudXError {
            val message = "$rendererName requires WebView web-message listeners for playback events."
            return toCloudXError(
                code = CloudXErrorCode.ADAPTER_INTERNAL_ERROR,
                description = message,
                cause = Exception(category = category, message = message),
            )
        }
    }

    data class UnrecoverableWebViewError(private val rendererName: String) : RendererError {
        override val cause: Throwable? = null
        override val category = Category.UnrecoverableWebViewError

        override fun toCloudXError(): CloudXError {
            val message = "$rendererName encountered an unrecoverable WebView error."
            return toCloudXError(
                code = CloudXErrorCode.ADAPTER_INTERNAL_ERROR,
                description = message,
                cause = Exception(category = category, message = message),
            )
        }
    }

    /**
     * Each implementation uses the same code and one message string for both the description and
     * the exception.
     */
    fun toCloudXError(): CloudXError

    /**
     * A final RuntimeException used as the CloudXError cause. It is what the extension functions
     * below cast to when they recover category and errorCode.
     */
    class Exception(
        val category: Category,
        message: String,
        cause: Throwable? = null,
        val errorCode: Int? = null,
    ) : RuntimeException(message, cause)
}

/** Builds the CloudXError that a renderer failure is reported as. */
private fun toCloudXError(code: CloudXErrorCode, description: String, cause: Throwable?): CloudXError =
    CloudXError(code, description, cause)

/** iOS-canonical reason token for renderer failure paths. */
internal fun RendererError.Category.toIosCanonicalReason(): String = when (this) {
    // Maps each category to a shared reason token. The when is exhaustive over the enum, so adding
    // a category fails to compile until it is mapped here.
    RendererError.Category.BridgeUnsupported -> RendererFailureReason.BRIDGE_UNSUPPORTED
    RendererError.Category.MainFrameLoadFailed -> RendererFailureReason.NETWORK_FAILURE
    RendererError.Category.RenderProcessGone -> RendererFailureReason.WEBCONTENT_TERMINATED
    RendererError.Category.LoadCallFailed,
    RendererError.Category.DocumentStartScriptUnsupported,
    RendererError.Category.UnrecoverableWebViewError -> RendererFailureReason.RENDERING_FAILURE
}

/**
 * Returns null when the CloudXError's cause is not a RendererError.Exception, for example the
 * error from rendererPresentationError.
 */
internal fun CloudXError.toRendererReason(): String? =
    (cause as? RendererError.Exception)?.category?.toIosCanonicalReason()

/**
 * Returns the class name of the exception's own cause. Of the errors built in this file only
 * LoadCallFailed has one, so the rest give null.
 */
internal fun CloudXError.toRendererErrorDomain(): String? =
    (cause as? RendererError.Exception)?.cause?.javaClass?.name

/**
 * Non-null only for a MainFrameLoadFailed that was given an errorCode.
 */
internal fun CloudXError.toRendererErrorCode(): Int? =
    (cause as? RendererError.Exception)?.errorCode

/**
 * Tracks a renderer failure. A render-process crash is reported as
 * [RendererMetricName.WEBVIEW_CRASH]; anything else under [nonCrashMetricName].
 */
internal fun RendererTelemetry.emitRendererFailure(
    error: CloudXError,
    nonCrashMetricName: String,
    nonCrashFallbackReason: String
) {
    // A cause of any other type leaves category null, so the failure counts as a non-crash.
    val category = (error.cause as? RendererError.Exception)?.category
    val isCrash = category == RendererError.Category.RenderProcessGone
    val metricName = if (isCrash) {
        RendererMetricName.WEBVIEW_CRASH
    } else {
        nonCrashMetricName
    }
    // Example: a MainFrameLoadFailed with errorCode -2 tracks nonCrashMetricName with reason
    // NETWORK_FAILURE, domain null and code -2. An unrecognised cause falls back to
    // nonCrashFallbackReason.
    track(
        metricName,
        error.toRendererReason() ?: if (isCrash) {
            RendererFailureReason.WEBCONTENT_TERMINATED
        } else {
            nonCrashFallbackReason
        },
        error.toRendererErrorDomain(),
        error.toRendererErrorCode()
    )
}

/**
 * Its cause is a RendererPresentationFailure, not the final RendererError.Exception, so the
 * renderer helpers above return null for it and emitRendererFailure uses its fallback reason.
 */
internal fun rendererPresentationError(): CloudXError =
    CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError(cause = RendererPresentationFailure())
