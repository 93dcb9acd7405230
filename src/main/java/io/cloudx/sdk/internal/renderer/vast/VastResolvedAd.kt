package io.cloudx.sdk.internal.renderer.vast

/** Result of resolving one or more VAST documents down to a concrete `<InLine>` ad. */
internal data class VastResolvedAd(
    val ad: VastAd,
    /** Number of `<Wrapper>` hops traversed. */
    val wrapperDepth: Int,
)
