/*
 * Exposes the banner's load pipeline as a suspend extension returning its result.
 */
package io.cloudx.sdk.internal.renderer.vast

internal suspend fun VastBidBanner.loadPipelineResult(): VastAdLoadResult = loadPipeline()
