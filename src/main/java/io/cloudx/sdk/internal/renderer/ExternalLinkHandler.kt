package io.cloudx.sdk.internal.renderer

/** Opens a link that a creative asked for outside the ad; a failed launch is a failed Result. */
internal interface ExternalLinkHandler {
    /**
     * Failure comes back as a Result rather than an exception, so callers must check it.
     */
    operator fun invoke(uri: String): Result<Unit>
}
