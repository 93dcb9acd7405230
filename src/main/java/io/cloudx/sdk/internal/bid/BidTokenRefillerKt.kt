@file:JvmName("BidTokenRefillerKt")

package io.cloudx.sdk.internal.bid

/**
 * Creates a [BidTokenRefiller] that, while [enabled], launches a token collection through
 * [coalescer] for every emptied slot.
 */
internal fun bidTokenRefiller(
    coalescer: BidTokenCollectionCoalescer,
    enabled: () -> Boolean,
): BidTokenRefiller = BidTokenRefiller { emptied ->
    if (!enabled()) return@BidTokenRefiller
    // Fire-and-forget launch per emptied slot; each emptied slot gets its own launch.
    for (target in emptied) {
        coalescer.launch(
            network = target.network,
            adFormat = target.adFormat,
            adUnitId = target.adUnitId,
            origin = LaunchOrigin.REFILL,
        )
    }
}
