package io.cloudx.sdk.internal.bid

import android.os.Bundle
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.common.service.TimeProviderService
import java.util.concurrent.ConcurrentHashMap

/**
 * Per-network bid-response extras.
 *
 * Scope comes from [bidTokenScope]: the ad unit id is part of the key only for PLACEMENT networks,
 * the ad format only for networks whose key includes the format.
 */
internal class BidTokenStore(
    private val maxAgeMsFor: (AdNetwork) -> Long,
    private val timeProvider: TimeProviderService = TimeProviderService(),
    private val copyExtras: (Bundle) -> Bundle = { Bundle(it) },
) {
    internal enum class State {
        FRESH,
        STALE,
        MISS,
    }

    data class Taken(
        val state: State,
        val extras: Bundle?,
    )

    private val entries = ConcurrentHashMap<Key, Entry>()

    private data class Key(
        val network: AdNetwork,
        val adUnitId: String?,
        val adFormat: String?,
    )

    private fun isFresh(
        entry: Entry,
        network: AdNetwork,
        maxAgeMs: Long? = null,
    ): Boolean {
        /**
         * Uses elapsedRealtime so wall-clock changes cannot make an entry look fresh or stale.
         */
        val age = timeProvider.elapsedRealtime() - entry.collectedAtMs
        /**
         * Strict comparison: an entry exactly maxAgeMs old counts as stale, and a zero limit makes
         * every entry stale.
         */
        return age < (maxAgeMs ?: maxAgeMsFor(network))
    }

    private fun keyFor(
        network: AdNetwork,
        adUnitId: String,
        adFormat: CloudXAdFormat,
    ): Key {
        // Non-placement networks get a null ad unit id, so all ad units share one entry.
        val resolvedAdUnitId = adUnitId.takeIf {
            network.bidTokenScope().isPlacementScoped
        }
        val resolvedAdFormat = adFormat.name.takeIf {
            network.bidTokenKeyIncludesFormat()
        }
        return Key(network, resolvedAdUnitId, resolvedAdFormat)
    }

    /** True when a non-expired bid-response entry exists for [network] and context. */
    fun hasFresh(
        network: AdNetwork,
        adUnitId: String,
        adFormat: CloudXAdFormat,
    ): Boolean {
        val entry = entries[keyFor(network, adUnitId, adFormat)] ?: return false
        return isFresh(entry, network)
    }

    fun peekState(
        network: AdNetwork,
        adUnitId: String,
        adFormat: CloudXAdFormat,
    ): State {
        // Peeking leaves the entry in place, so a STALE entry stays until taken or overwritten.
        val entry = entries[keyFor(network, adUnitId, adFormat)] ?: return State.MISS
        return if (isFresh(entry, network)) State.FRESH else State.STALE
    }

    /**
     * Copies [extras] with [copyExtras] before caching so cached state is not
     * affected by caller mutations.
     */
    fun put(
        network: AdNetwork,
        adUnitId: String,
        adFormat: CloudXAdFormat,
        extras: Bundle,
    ) {
        // A later put for the same key replaces the earlier entry and restarts its age.
        entries[keyFor(network, adUnitId, adFormat)] =
            Entry(copyExtras(extras), timeProvider.elapsedRealtime())
    }

    /**
     * Removes and returns the bid-response extras if present and not expired; otherwise returns null.
     *
     * This never returns an expired bid-response extras payload.
     */
    fun take(
        network: AdNetwork,
        adUnitId: String,
        adFormat: CloudXAdFormat,
    ): Bundle? = takeWithState(network, adUnitId, adFormat).extras

    /**
     * Like [take], but also returns whether the bid-response entry was fresh, stale, or missing.
     * Stale entries are removed and reported without their extras.
     */
    fun takeWithState(
        network: AdNetwork,
        adUnitId: String,
        adFormat: CloudXAdFormat,
        maxAgeMs: Long? = null,
    ): Taken {
        // Removing before the freshness check means a stale entry is consumed too, and two
        // concurrent takers cannot both get the same extras.
        val entry = entries.remove(keyFor(network, adUnitId, adFormat))
            ?: return Taken(State.MISS, null)
        // A non-null maxAgeMs overrides the per-network limit for this take only.
        return if (isFresh(entry, network, maxAgeMs)) {
            Taken(State.FRESH, entry.extras)
        } else {
            Taken(State.STALE, null)
        }
    }

    private class Entry(
        val extras: Bundle,
        val collectedAtMs: Long,
    )
}
