package io.cloudx.sdk.internal.state

import io.cloudx.sdk.internal.util.randomUUID

/** Hands out the id of an SDK session: a fresh random UUID for each config service. */
internal object SessionIdProvider {
    /**
     * Each call yields a different id; nothing is cached here.
     */
    fun newSessionId(): String = randomUUID()
}
