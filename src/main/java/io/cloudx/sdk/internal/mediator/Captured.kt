package io.cloudx.sdk.internal.mediator

import io.cloudx.sdk.internal.ads.AuctionLoadSnapshot

/** Config payload, ad unit name and load snapshot captured together. */
internal data class Captured(
    val configPayload: String?,
    val adUnitName: String?,
    val loadSnapshot: AuctionLoadSnapshot?,
)
