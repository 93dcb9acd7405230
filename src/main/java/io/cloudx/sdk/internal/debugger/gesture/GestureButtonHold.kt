package io.cloudx.sdk.internal.debugger.gesture

/**
 * Press state of the debugger entry button: a held press must last [HOLD_MS] to open the debugger.
 */
internal class GestureButtonHold {

    companion object {
        /** Long-press duration required to open the debugger. */
        const val HOLD_MS = 10_000L
        /** How long the button stays visible after it is shown. */
        const val VISIBLE_MS = 5_000L
    }

    /**
     * Null means no press is in progress.
     */
    private var downAtMs: Long? = null

    /** True while the pointer is down. */
    val isHeld: Boolean get() = downAtMs != null

    /** Records a press starting at [nowMs]. */
    fun onDown(nowMs: Long) {
        downAtMs = nowMs
    }

    /** Records the press ending (release or cancel). */
    fun onUp() {
        downAtMs = null
    }

    /**
     * Whether enough hold has elapsed by [nowMs] to open the debugger: the pointer is still down
     * and has been held for at least [HOLD_MS]. Re-checked when the long-press timer fires.
     */
    fun shouldOpen(nowMs: Long): Boolean {
        // Example: down at 1000 ms, checked at 11000 ms, gives 10000, which opens; a release in
        // between makes this false.
        val down = downAtMs ?: return false
        // Times come from elapsedRealtime, so wall-clock changes do not affect the hold.
        return nowMs - down >= HOLD_MS
    }
}
