package io.cloudx.sdk.internal.renderer.vast

// Suspends until the load pipeline has produced its result.
internal suspend fun VastFullscreenAd.loadResult() = loadPipeline()
