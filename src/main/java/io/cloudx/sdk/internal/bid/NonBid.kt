/*
 * Pairs an impression id, which may be null, with an integer status code.
 */
package io.cloudx.sdk.internal.bid

data class NonBid(
    val impId: String?,
    val statusCode: Int,
)
