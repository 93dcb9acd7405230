package io.cloudx.sdk.internal.renderer.vast

// Passes the post-load error flag through unchanged, for use as a flow predicate.
internal val forwardPostLoadError: suspend (Boolean) -> Boolean = { it }
