/*
 * Lists the two MRAID placement kinds, each with its lowercase string value.
 */
package io.cloudx.sdk.internal.renderer.mraid

internal enum class MraidPlacementType(val value: String) {
    INLINE("inline"),
    INTERSTITIAL("interstitial"),
}
