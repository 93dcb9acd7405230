package io.cloudx.sdk.internal.httpclient

/**
 * Per-call connection-state holder, carried as a request tag. `newConnection` stays null until
 * something reports the connection state; [headerValue] reports anything but `false` as new.
 */
internal class CXConnectionState {
    @Volatile
    var newConnection: Boolean? = null

    /** True once [consumeHeaderValue] has stamped a header for this call. */
    @Volatile
    private var stamped: Boolean = false

    /**
     * Stamp this call's `X-CloudX-Conn` value and reset for the next dispatch. After the first
     * stamp, a null state is read as reused.
     *
     * Synchronized so concurrent stampers stay consistent.
     */
    @Synchronized
    fun consumeHeaderValue(): String {
        // A second stamp with nothing reported in between means the same connection was reused, so
        // it reads as reused rather than new.
        val reset = if (stamped && newConnection == null) "reused" else headerValue()
        // Cleared so a later dispatch cannot carry over this call's connection report.
        newConnection = null
        stamped = true
        return reset
    }

    /**
     * Both null and true give "new"; only an explicit false gives "reused".
     */
    fun headerValue(): String = if (newConnection == false) "reused" else "new"
}
