package io.cloudx.sdk.adapter

/** The banner-view sizes the SDK serves, in dp: [w] by [h]. */
enum class CloudXAdViewSize(val w: Int, val h: Int) {
    /**
     * The standard banner: 320 dp wide and 50 dp high.
     */
    standard(320, 50),
    MREC(300, 250),
}
