package io.cloudx.sdk.internal.telemetry

import java.util.Collections
import java.util.IdentityHashMap

/**
 * Maximum number of throwables walked when formatting a cause chain, guarding
 * against cyclic or unbounded chains.
 */
private const val MAX_CAUSE_CHAIN_DEPTH = 16

/**
 * Maximum length of a formatted cause chain.
 */
private const val MAX_CAUSE_CHAIN_LENGTH = 512

/**
 * Formats this throwable as a compact cause chain
 * (`Type: message <- Type: message <- ...`). A cause whose message is already
 * contained in the message of the throwable wrapping it is shown by type only.
 * Returns null when there is no throwable.
 */
internal fun Throwable?.formatCauseChain(): String? {
    if (this == null) return null
    val seen = Collections.newSetFromMap(IdentityHashMap<Throwable, Boolean>())
    val parts = ArrayList<String>()
    var previousMessage: String? = null
    var current: Throwable? = this
    while (current != null) {
        // The identity set stops cycles even when a throwable overrides equals; depth caps long
        // acyclic chains at 16 entries.
        if (parts.size >= MAX_CAUSE_CHAIN_DEPTH || !seen.add(current)) break
        val message = current.message
        // Compares against the wrapping throwable's message, so "IO failed: timeout" wrapping
        // "timeout" shows the inner cause as type only.
        val repeatsNext = message != null && previousMessage != null && previousMessage.contains(message)
        parts.add(if (message == null || repeatsNext) {
            current.javaClass.name
        } else {
            "${current.javaClass.name}: $message"
        })
        previousMessage = message
        current = current.cause
    }
    val chain = parts.joinToString(" <- ")
    if (chain.length <= MAX_CAUSE_CHAIN_LENGTH) return chain
    // back off a half-kept surrogate pair so the cut never emits a lone high surrogate
    val cut = if (Character.isHighSurrogate(chain[MAX_CAUSE_CHAIN_LENGTH - 1])) {
        MAX_CAUSE_CHAIN_LENGTH - 1
    } else {
        MAX_CAUSE_CHAIN_LENGTH
    }
    return chain.substring(0, cut)
}
