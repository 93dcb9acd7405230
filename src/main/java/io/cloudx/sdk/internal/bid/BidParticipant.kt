/*
 * Holds a nullable roundId and lineItemId; equality compares both fields.
 */
package io.cloudx.sdk.internal.bid

internal data class BidParticipant(val roundId: String?, val lineItemId: String?)
