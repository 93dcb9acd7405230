/*
 * Holds an immutable snapshot of the bids. The Builder copies the caller's list on construction
 * and again in build, so later edits to the source list never reach a built configuration.
 */
package io.cloudx.sdk

public class CloudXArbiterConfiguration private constructor(
    public val bids: List<CloudXArbiterBid>,
) {
    public class Builder(
        bids: List<CloudXArbiterBid>,
    ) {
        private val bids: List<CloudXArbiterBid> = bids.toList()

        public constructor(vararg bids: CloudXArbiterBid) : this(bids.toList())

        public fun build(): CloudXArbiterConfiguration =
            CloudXArbiterConfiguration(bids.toList())
    }

    public companion object {
        @JvmStatic
        public fun builder(vararg bids: CloudXArbiterBid): Builder = Builder(*bids)

        @JvmStatic
        public fun builder(bids: List<CloudXArbiterBid>): Builder = Builder(bids)
    }
}
