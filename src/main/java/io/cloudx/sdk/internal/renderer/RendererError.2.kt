package io.cloudx.sdk.internal.renderer

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError

/** iOS-canonical reason token for renderer failure paths. */
internal fun RendererError.Category.toIosCanonicalReason(): String = when (this) {
    // Several categories share one token, so the reason alone cannot tell a load-call failure from
    // an unrecoverable WebView error.
    RendererError.Category.BridgeUnsupported -> RendererFailureReason.BRIDGE_UNSUPPORTED
    RendererError.Category.MainFrameLoadFailed -> RendererFailureReason.NETWORK_FAILURE
    RendererError.Category.RenderProcessGone -> RendererFailureReason.WEBCONTENT_TERMINATED
    RendererError.Category.LoadCallFailed,
    RendererError.Category.DocumentStartScriptUnsupported,
    RendererError.Category.UnrecoverableWebViewError -> RendererFailureReason.RENDERING_FAILURE
}

/**
 * Null unless the cause is a RendererError.Exception; any other CloudXError carries no renderer
 * reason.
 */
internal fun CloudXError.toRendererReason(): String? =
    (cause as? RendererError.Exception)?.category?.toIosCanonicalReason()

/**
 * The domain is the class name of the wrapped exception's own cause, so it is null when that
 * exception has no underlying cause.
 */
internal fun CloudXError.toRendererErrorDomain(): String? =
    (cause as? RendererError.Exception)?.cause?.javaClass?.name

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
    // Category is null for errors not caused by RendererError.Exception, which then always take
    // the non-crash path.
    val category = (error.cause as? RendererError.Exception)?.category
    val isCrash = category == RendererError.Category.RenderProcessGone
    val metricName = if (isCrash) {
        RendererMetricName.WEBVIEW_CRASH
    } else {
        nonCrashMetricName
    }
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

internal fun rendererPresentationError(): CloudXError =
    CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError(cause = RendererPresentationFailure())
