/*
 * Immutable snapshot of the persisted fields; EMPTY, with a blank nuid and zeros, stands for no
 * usable saved state.
 */
package io.cloudx.sdk.internal.nefta

data class NeftaState(
    val nuid: String,
    val sessionId: Int,
    val lastActiveTimestamp: Long,
    val sessionStartTime: Long,
    val adOpportunityId: Int,
) {
    companion object {
        val EMPTY = NeftaState(
            nuid = "",
            sessionId = 0,
            lastActiveTimestamp = 0L,
            sessionStartTime = 0L,
            adOpportunityId = 0,
        )
    }
}
