package io.cloudx.sdk.internal.bid

/**
 * Scope under which a placement's collected bid tokens are kept.
 */
internal enum class BidTokenScope {
    SESSION,
    FORMAT,
    PLACEMENT,
    ;

    /**
     * Each flag matches one value only, so SESSION reports neither format nor placement scope.
     */
    val isFormatScoped: Boolean get() = this == FORMAT
    val isPlacementScoped: Boolean get() = this == PLACEMENT
}
