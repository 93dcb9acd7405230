package io.cloudx.sdk.internal.initialization

/** Dedupe for network callbacks: only handoffs to a different network, validation transitions
 * of the current network and its loss are reported.
 * Pure logic, unit-testable without Android.
 */
internal class NetworkChangeFilter<N : Any>(
    initial: N?,
    initialValidated: Boolean? = null,
) {
    /**
     * Both fields are volatile so reads see the latest write, but each method's read-then-write is
     * not atomic.
     */
    @Volatile private var current: N? = initial

    // Null means no validation state is known for the current network.
    @Volatile private var validated: Boolean? = if (initial != null) initialValidated else null

    /** Returns true only when a different network became current (actual handoff). */
    fun onAvailable(network: N): Boolean {
        // A repeated onAvailable for the same network is a duplicate callback, not a handoff.
        if (network == current) return false
        current = network
        // A new network starts with unknown validation, so its first capability report cannot
        // trigger.
        validated = null
        return true
    }

    /** Returns true only when the current network goes from known-unvalidated to validated. */
    fun onCapabilitiesChanged(network: N, isValidated: Boolean): Boolean {
        if (network != current) return false
        val wasValidated = validated
        validated = isValidated
        // Unknown to validated returns false; only a seen false followed by true reports.
        return wasValidated == false && isValidated
    }

    /**
     * Loss of a network that is not current is ignored.
     */
    fun onLost(network: N) {
        if (network == current) {
            current = null
            validated = null
        }
    }
}
