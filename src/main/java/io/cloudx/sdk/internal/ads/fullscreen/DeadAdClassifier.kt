package io.cloudx.sdk.internal.ads.fullscreen

import android.app.Activity
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.renderer.RendererPresentationFailure

/**
 * Decides whether a failed show means the ad itself is dead, and whether the
 * network can be blamed for it.
 */
internal object DeadAdClassifier {

    /** Error codes that mark the ad itself as dead. */
    val DEAD_CODES = setOf(
        CloudXErrorCode.ADAPTER_AD_NOT_READY,
        CloudXErrorCode.ADAPTER_DISPLAY_FAILED,
        CloudXErrorCode.ADAPTER_AD_EXPIRED,
    )

    /**
     * True for a dead-ad code that was not caused by the renderer; an expiry
     * past the caller's own deadline does not count.
     */
    fun isDeadAdError(error: CloudXError, pastOwnDeadline: Boolean = false): Boolean =
        error.code in DEAD_CODES &&
            !isRendererFailure(error) &&
            (error.code != CloudXErrorCode.ADAPTER_AD_EXPIRED || !pastOwnDeadline)

    /**
     * The network can only be blamed while the app is in the foreground and the
     * activity is neither finishing nor destroyed.
     */
    fun networkCanBeBlamed(activity: Activity, appInForeground: Boolean): Boolean =
        appInForeground &&
            !activity.isFinishing &&
            !activity.isDestroyed

    /**
     * True when the error was caused by the renderer's own presentation failure.
     */
    fun isRendererFailure(error: CloudXError?): Boolean =
        error?.cause is RendererPresentationFailure
}
