package io.cloudx.sdk

/** Size of a served ad, in dp; 0 by 0 for formats that fill the screen or the publisher's layout. */
data class CloudXAdSize(val width: Int, val height: Int)

/** The size an ad of [format] has when nothing else tells it: 320x50 banner, 300x250 MREC. */
fun defaultAdSize(format: CloudXAdFormat): CloudXAdSize = when (format) {
    /**
     * Example: with nothing else to go on, a banner is 320 dp wide and 50 dp tall.
     */
    CloudXAdFormat.BANNER -> CloudXAdSize(320, 50)
    CloudXAdFormat.MREC -> CloudXAdSize(300, 250)
    else -> CloudXAdSize(0, 0)
}
