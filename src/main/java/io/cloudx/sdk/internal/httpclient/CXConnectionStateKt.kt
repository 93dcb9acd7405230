@file:JvmName("CXConnectionStateKt")

package io.cloudx.sdk.internal.httpclient

import okhttp3.Request

/** Header carrying this call's connection state (`new` / `reused`). */
internal const val HEADER_CONNECTION_STATE = "X-CloudX-Conn"
/**
 * Must match the strings returned by CXConnectionState.
 */
internal const val CONNECTION_STATE_NEW = "new"
internal const val CONNECTION_STATE_REUSED = "reused"

/** Mark a request as SDK-internal by tagging it with a fresh [CXConnectionState]. */
internal fun Request.Builder.markInternal(): Request.Builder =
    tag(CXConnectionState::class.java, CXConnectionState())

/**
 * Copy of this request with a fresh [CXConnectionState], or the request unchanged when it is not
 * SDK-internal, so a new dispatch never inherits an already-stamped state.
 */
internal fun Request.withFreshConnectionState(): Request =
    if (tag(CXConnectionState::class.java) != null) {
        // The tag decides whether a request counts as SDK-internal, so only tagged requests get a
        // new state object.
        newBuilder().markInternal().build()
    } else {
        this
    }
