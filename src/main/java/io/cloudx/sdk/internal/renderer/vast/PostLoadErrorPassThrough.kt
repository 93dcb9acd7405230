package io.cloudx.sdk.internal.renderer.vast

// Identity predicate: passes the emitted flag through unchanged.
internal fun postLoadErrorPassThrough(destroyed: Boolean): Boolean = destroyed
