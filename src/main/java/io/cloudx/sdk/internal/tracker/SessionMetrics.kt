/*
 * Immutable snapshot of session impression counts per ad type plus session duration, with every
 * value carried as Float.
 */
package io.cloudx.sdk.internal.tracker

internal data class SessionMetrics(
    val totalImpressionCount: Float,
    val bannerImpressionCount: Float,
    val mrecImpressionCount: Float,
    val interstitialImpressionCount: Float,
    val appOpenImpressionCount: Float,
    val rewardedImpressionCount: Float,
    val nativeImpressionCount: Float,
    val durationSeconds: Float,
)
