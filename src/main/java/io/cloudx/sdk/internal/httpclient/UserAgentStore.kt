package io.cloudx.sdk.internal.httpclient

/** Keeps the captured WebView user agent across launches. */
interface UserAgentStore {
    /**
     * Null stands for no stored user agent.
     */
    fun read(): String?
    fun write(userAgent: String)
}
