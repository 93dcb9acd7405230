package io.cloudx.sdk.internal

/** Receives every [CXLogger] entry while registered through [CXLogger.addHandler]. */
internal interface CXLogHandler {
    fun log(entry: CXLogger.LogEntry)

    /**
     * These do nothing by default. They are called when the handler is added to or removed from
     * CXLogger.
     */
    fun onAdded() {}

    fun onRemoved() {}
}

/** A [io.cloudx.sdk.CloudXLogger] that prefixes the ad unit, if any, and hands each entry to [CXLogger]. */
internal class ScopedLogger(
    private val component: String,
    private val adUnitId: String? = null,
) : io.cloudx.sdk.CloudXLogger {

    /**
     * Prefixes only when an ad unit is set, e.g. "[abc] loaded". A null id leaves the message as
     * it is.
     */
    private fun text(message: String) = if (adUnitId == null) message else "[$adUnitId] $message"

    override fun v(message: String, throwable: Throwable?) = CXLogger.v(component, text(message), throwable)
    override fun d(message: String, throwable: Throwable?) = CXLogger.d(component, text(message), throwable)
    override fun i(message: String, throwable: Throwable?) = CXLogger.i(component, text(message), throwable)
    override fun w(message: String, throwable: Throwable?) = CXLogger.w(component, text(message), throwable)
    override fun e(message: String, throwable: Throwable?) = CXLogger.e(component, text(message), throwable)
}
