package io.cloudx.sdk.internal.ads.cachedbid

/** Seals a cached bid's payload before it is written, and opens it when read back. */
internal interface CachedBidCipher {
    /** The sealed bytes, or null if sealing failed (the bid is then not saved). */
    fun seal(plaintext: ByteArray): ByteArray?

    /** The plain bytes, or null if [sealed] cannot be opened with this app's key. */
    fun open(sealed: ByteArray): ByteArray?
}
