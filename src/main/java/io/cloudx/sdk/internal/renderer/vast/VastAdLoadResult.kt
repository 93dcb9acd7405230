package io.cloudx.sdk.internal.renderer.vast

import io.cloudx.sdk.CloudXError

/** Outcome of an inline VAST banner's load pipeline. */
internal sealed interface VastAdLoadResult {
    /** The video page loaded; [container] is the banner's view tree. */
    data class Loaded(val container: VastInlineBannerContainer) : VastAdLoadResult

    data class Failed(val error: CloudXError) : VastAdLoadResult
}
