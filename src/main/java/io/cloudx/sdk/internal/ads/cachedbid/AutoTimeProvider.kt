package io.cloudx.sdk.internal.ads.cachedbid

/** Whether the device clock is set automatically, so saved wall-clock stamps can be trusted. */
fun interface AutoTimeProvider {
    /**
     * False means the user set the clock by hand, so saved timestamps may be off.
     */
    fun isAutoTime(): Boolean
}
