package io.cloudx.sdk.internal.config

/**
 * Re-persists the live config after an in-session apply.
 *
 * Only snapshots applied from an `AuctionEnvelope` source are handed to [persist];
 * all other sources are ignored here.
 */
internal class CachePersistRewire(
    private val persist: (ConfigSnapshot) -> Unit,
) : ConfigRewire {

    override suspend fun onApplied(previous: ConfigSnapshot, current: ConfigSnapshot) {
        // Fetch and refresh paths write the cache themselves; re-persisting only envelope applies
        // keeps those writes from being doubled.
        if (current.source == ApplySource.AuctionEnvelope) persist(current)
    }
}
