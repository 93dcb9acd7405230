/*
 * Fixed reason strings for renderer failures, held as compile-time constants. Because each is a
 * const val, its string is inlined into callers, so editing a value changes what compiled callers
 * emit.
 */
package io.cloudx.sdk.internal.renderer

/** Canonical iOS-aligned reason tokens emitted as `reason` in method metric rows. */
internal object RendererFailureReason {
    /**
     * The first two values use capitalized words while the rest are lower snake case; the casing
     * is part of each value.
     */
    const val RENDERING_FAILURE = "RenderingFailure"
    const val NETWORK_FAILURE = "NetworkFailure"
    const val BRIDGE_UNSUPPORTED = "bridge_unsupported"
    const val WEBCONTENT_TERMINATED = "webcontent_terminated"
    const val EMPTY_ADM = "empty_adm"
    const val LEGACY_CALLBACK = "legacy_callback"
    const val PRESENTATION_FAILURE = "presentation_failure"
    const val INITIAL_LOAD_FAILURE = "initial_load_failure"
    const val POST_LOAD_FAILURE = "post_load_failure"
    const val COMPANION_READINESS_TIMEOUT = "companion_readiness_timeout"
    const val USER_ACTIVATION_REQUIRED = "user_activation_required"
    const val DISALLOWED_SCHEME = "disallowed_scheme"
    const val EXTERNAL_OPEN_FAILED = "external_open_failed"
    const val SIZE_LIMIT_EXCEEDED = "size_limit_exceeded"
    const val LOADING_INDICATOR_TIMEOUT = "loading_indicator_timeout"
    const val INLINE_VIDEO_UNMUTE_UNAUTHORIZED = "inline_video_unmute_unauthorized"
}
