package io.cloudx.sdk.internal.bid

/**
 * Represents the background of an end card ad, which can either be an image URL or HTML content.
 */
sealed interface EndCardBackground {
    /**
     * Represents an image as the background of the end card.
     * @property url The URL of the image.
     */
    data class Image(val url: String) : EndCardBackground

    /**
     * Represents HTML content as the background of the end card.
     * @property html The raw HTML string for the end card background.
     */
    data class Html(val html: String) : EndCardBackground
}
