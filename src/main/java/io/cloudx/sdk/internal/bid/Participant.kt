/*
 * Pairs two nullable identifiers; data class equality compares both fields.
 */
package io.cloudx.sdk.internal.bid

internal data class Participant(
    val roundId: String?,
    val lineItemId: String?,
)
