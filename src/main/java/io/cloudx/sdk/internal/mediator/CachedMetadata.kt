package io.cloudx.sdk.internal.mediator

/** Result of a metadata-cache lookup. */
internal sealed interface CachedMetadata {
    /**
     * A hit; carries the metadata stored for the looked-up key.
     */
    data class Found(val metadata: MediatorMetadata) : CachedMetadata
    /**
     * No entry was cached for the key.
     */
    data object Missing : CachedMetadata
}
