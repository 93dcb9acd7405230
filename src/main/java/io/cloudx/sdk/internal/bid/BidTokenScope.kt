/*
 * Maps each ad network to the scope its bid tokens are kept under, and decides whether a network's
 * token key includes the ad format.
 */
package io.cloudx.sdk.internal.bid

import io.cloudx.sdk.internal.AdNetwork

/**
 * Scope under which a placement's collected bid tokens are kept.
 */
internal enum class BidTokenScope {
    SESSION,
    FORMAT,
    PLACEMENT,
    ;

    val isFormatScoped: Boolean get() = this == FORMAT
    val isPlacementScoped: Boolean get() = this == PLACEMENT
}

/**
 * Any network not listed falls back to SESSION.
 */
internal fun AdNetwork.bidTokenScope(): BidTokenScope = when (this) {
    AdNetwork.UnityAds,
    AdNetwork.GoogleWaterfall,
    AdNetwork.Mintegral,
    AdNetwork.BidMachine -> BidTokenScope.FORMAT
    AdNetwork.Pangle,
    AdNetwork.TaurusX,
    AdNetwork.PubMaticSDK -> BidTokenScope.PLACEMENT
    else -> BidTokenScope.SESSION
}

/**
 * True for format-scoped networks and for PubMaticSDK, which is placement-scoped but still keys by
 * format.
 */
internal fun AdNetwork.bidTokenKeyIncludesFormat(): Boolean =
    bidTokenScope().isFormatScoped || this == AdNetwork.PubMaticSDK
