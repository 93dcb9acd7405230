/*
 * Reads the store's pending test-mode flag at most once per instance and caches the result, null
 * included, for every later take; synchronized so concurrent callers agree.
 */
package io.cloudx.sdk.internal.debugger

/** Session-scoped consumer of a pending Debugger test-mode request. */
internal class DebuggerTestModeRequest(
    private val storeProvider: () -> DebuggerTestModeStore?,
) {

    private var requested: Boolean? = null
    private var taken = false

    @Synchronized
    fun take(): Boolean? {
        if (!taken) {
            requested = storeProvider()?.consumeForFetch()
            taken = true
        }
        return requested
    }
}
