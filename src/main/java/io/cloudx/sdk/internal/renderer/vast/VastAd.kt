/*
 * Holds one VAST ad's tracking URL lists by event, its linear creative, companions and
 * verifications; not-viewable URLs default to empty.
 */
package io.cloudx.sdk.internal.renderer.vast

internal data class VastAd(
    val impressionUrls: List<String>,
    val errorUrls: List<String>,
    val viewableImpressionUrls: List<String>,
    val notViewableImpressionUrls: List<String> = emptyList(),
    val linear: VastLinear,
    val companions: List<VastCompanion>,
    val verifications: List<VastVerification>,
)
