package io.cloudx.sdk.internal.mediator

/**
 * Per-ad-unit history of selected attempts together with their fingerprints, keyed by
 * (platform, mediatorAdUnitId). [pop] attributes a delivered mediator event to the
 * recorded attempt whose fingerprint best explains it.
 */
internal class OrchestratorImpressionRegistry {

    private data class Key(val platform: String, val mediatorAdUnitId: String)

    /** One recorded candidate: the attempt's identity plus its fingerprint, which
     *  [update] may replace. */
    private data class Pending(
        val attempt: OrchestratorAttemptIdentity,
        val fingerprint: MediatorAdFingerprint,
    )

    private val lock = Any()

    // Recorded selections per ad unit, oldest first.
    private val selections = HashMap<Key, ArrayDeque<Pending>>()

    private fun key(platform: String, mediatorAdUnitId: String?): Key? {
        /**
         * A null, empty or blank ad unit id or platform yields no key, and record, update and pop
         * then do nothing or return null.
         */
        val mau = mediatorAdUnitId?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        /**
         * Platform is lowercased and trimmed so "Admob " and "admob" share one queue; the ad unit
         * id is only trimmed, so its case still matters.
         */
        return Key(platform.trim().lowercase().takeIf { it.isNotEmpty() } ?: return null, mau)
    }

    /** Records [attempt] as selected for the ad unit. At most [MAX_PENDING_PER_UNIT]
     *  entries are kept; eviction drops the oldest entry. */
    fun record(
        platform: String,
        mediatorAdUnitId: String?,
        attempt: OrchestratorAttemptIdentity,
        fingerprint: MediatorAdFingerprint,
    ) {
        val k = key(platform, mediatorAdUnitId) ?: return
        synchronized(lock) {
            val queue = selections.getOrPut(k) { ArrayDeque() }
            queue.addLast(Pending(attempt, fingerprint))
            // Adding a ninth entry drops the oldest, so a selection left unclaimed for eight newer
            // ones can no longer be popped.
            while (queue.size > MAX_PENDING_PER_UNIT) queue.removeFirst()
        }
    }

    /** Replaces the fingerprint of the first recorded selection for [auctionId]. */
    fun update(
        platform: String,
        mediatorAdUnitId: String?,
        auctionId: String,
        fingerprint: MediatorAdFingerprint,
    ) {
        val k = key(platform, mediatorAdUnitId) ?: return
        synchronized(lock) {
            val queue = selections[k] ?: return
            // Only the oldest entry for the auction is updated; later entries with the same
            // auction id keep their fingerprints.
            val index = queue.indexOfFirst { it.attempt.auctionId == auctionId }
            if (index >= 0) queue[index] = queue[index].copy(fingerprint = fingerprint)
        }
    }

    /** Drops every recorded selection for [auctionId]. */
    fun forget(auctionId: String) {
        synchronized(lock) {
            for (it in selections.values) {
                it.removeAll { entry -> entry.attempt.auctionId == auctionId }
            }
            // Queues emptied by the removal are dropped so the map holds no empty entries.
            selections.entries.removeAll { it.value.isEmpty() }
        }
    }

    /** Removes and returns the recorded selection that explains [fingerprint] for the ad
     *  unit, or null when no recorded selection explains it. */
    fun pop(
        platform: String,
        mediatorAdUnitId: String?,
        fingerprint: MediatorAdFingerprint,
    ): OrchestratorAttemptIdentity? {
        val k = key(platform, mediatorAdUnitId) ?: return null
        synchronized(lock) {
            val queue = selections[k] ?: return null
            val winner = select(queue, fingerprint) ?: return null
            queue.remove(winner)
            // Removing the empty queue keeps the map from growing with ad units that have nothing
            // pending.
            if (queue.isEmpty()) selections.remove(k)
            return winner.attempt
        }
    }

    /** Picks the candidate that delivered [event]:
     *  1. an exact mediationAuctionId match wins outright, most recent first;
     *  2. otherwise candidates whose mediationAuctionId, creative id or network placement
     *     contradicts the event are dropped;
     *  3. survivors rank by how many of creative id and placement positively match, then
     *     by most recent selection. */
    private fun select(candidates: List<Pending>, event: MediatorAdFingerprint): Pending? {
        val stamp = event.mediationAuctionId?.trim()?.takeIf { it.isNotEmpty() }
        if (stamp != null) {
            // An exact stamp match returns before the contradiction filters, so a match here wins
            // even when creative id or placement disagree.
            candidates.lastOrNull { it.fingerprint.mediationAuctionId?.trim() == stamp }?.let { return it }
        }
        return candidates
            .filter { pending ->
                !differs(pending.fingerprint.mediationAuctionId, event.mediationAuctionId)
            }
            .filter { pending -> !pending.fingerprint.contradicts(event) }
            .maxWithOrNull(
                compareBy<Pending> { it.fingerprint.matchCount(event) }
                    .thenBy { candidates.indexOf(it) },
            )
    }

    private companion object {
        /** Upper bound on recorded selections per ad unit. */
        const val MAX_PENDING_PER_UNIT = 8

        /** Both sides present and non-blank, and they disagree. */
        fun differs(mine: String?, theirs: String?): Boolean =
            !mine.isNullOrBlank() && !theirs.isNullOrBlank() && mine.trim() != theirs.trim()

        /**
         * Missing or blank values on either side never contradict, so sparse fingerprints still
         * survive the filter.
         */
        fun MediatorAdFingerprint.contradicts(event: MediatorAdFingerprint): Boolean =
            differs(creativeId, event.creativeId) ||
                differs(networkPlacement, event.networkPlacement)

        /**
         * Ranges from 0 to 2; a blank value on the recorded side never counts as a match.
         */
        fun MediatorAdFingerprint.matchCount(event: MediatorAdFingerprint): Int =
            listOf(
                creativeId to event.creativeId,
                networkPlacement to event.networkPlacement,
            ).count { (mine, theirs) ->
                !mine.isNullOrBlank() && mine.trim() == theirs?.trim()
            }
    }
}
