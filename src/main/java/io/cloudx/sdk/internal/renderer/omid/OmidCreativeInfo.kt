package io.cloudx.sdk.internal.renderer.omid

/** What an OMID session is told about the creative: the bid id (custom reference) and content URL. */
internal data class OmidCreativeInfo(
    val bidId: String?,
    val contentUrl: String?,
)
