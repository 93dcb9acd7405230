package io.cloudx.sdk.internal.renderer.vast

// Reference to the companion's dismissCurrent, for closing the hosting `VastAdActivity`.
internal fun dismissCurrentOf(companion: VastAdActivity.Companion): () -> Boolean =
    companion::dismissCurrent
