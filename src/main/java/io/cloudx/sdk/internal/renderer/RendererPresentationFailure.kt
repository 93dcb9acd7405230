package io.cloudx.sdk.internal.renderer

/** Cause of the error a renderer reports when its own creative failed to load or show. */
internal class RendererPresentationFailure : RuntimeException("Renderer failed to present the creative.")
