package io.cloudx.sdk.internal.renderer

/**
 * The rendered-path creative categories CloudX bids can carry.
 *
 * The wire value is parsed by [from].
 */
internal enum class CreativeType {
    /**
     * STATIC, HTML and MRAID wire values all map to HTML. Matching is case-insensitive, so "mraid"
     * becomes HTML.
     */
    HTML, VAST, NATIVE,

    ;

    companion object {

        // An unrecognized creative-type wire value maps to null.
        fun from(value: String): CreativeType? = when (value.uppercase()) {
            "VAST" -> CreativeType.VAST
            "NATIVE" -> CreativeType.NATIVE
            "STATIC", "HTML", "MRAID" -> CreativeType.HTML
            else -> null
        }
    }
}
