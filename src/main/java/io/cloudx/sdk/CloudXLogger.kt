package io.cloudx.sdk

/** A logger scoped to one component; entries go through the SDK's log handlers. */
interface CloudXLogger {
    /**
     * The throwable is optional. Without one, only the message is logged.
     */
    fun v(message: String, throwable: Throwable? = null)
    fun d(message: String, throwable: Throwable? = null)
    fun i(message: String, throwable: Throwable? = null)
    fun w(message: String, throwable: Throwable? = null)
    fun e(message: String, throwable: Throwable? = null)
}
