package io.cloudx.sdk.internal.bid

/**
 * Each value is the integer carried on the wire, and from() matches on it.
 */
internal enum class OpenRtbMarkupType(val value: Int) {
    Banner(1),
    Video(2),
    Audio(3),
    Native(4);

    companion object {
        // Returns null when value is null or matches no entry.
        fun from(value: Int?): OpenRtbMarkupType? = entries.firstOrNull { it.value == value }
    }

}
