@file:JvmName("BidTokenRefillerKt")

package io.cloudx.sdk.internal.bid

/**
 * Creates a [BidTokenRefiller] that, while [enabled], launches a token collection through
 * [coalescer] for every emptied slot.
 */
fun bidTokenRefiller(
    coalescer: BidTokenCollectionCoalescer,
    enabled: () -> Boolean,
): BidTokenRefiller = BidTokenRefiller { emptied ->
    if (!enabled()) return@BidTokenRefiller
    // Fire-and-forget launch per emptied slot, with auto-enroll off.
    for (target in emptied) {
        // Passing autoEnroll = false keeps a refill from enrolling the slot again; each emptied
        // slot gets its own launch.
        coalescer.launch(
            network = target.network,
            adFormat = target.adFormat,
            adUnitIdForStore = target.adUnitId,
            origin = LaunchOrigin.REFILL,
            autoEnroll = false,
        )
    }
}
