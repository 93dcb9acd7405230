package io.cloudx.sdk.internal.httpclient

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger

import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy

import okhttp3.Call
import okhttp3.Connection
import okhttp3.EventListener
import okhttp3.Handshake
import okhttp3.HttpUrl
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response

/**
 * Wraps another [EventListener] and emits no events of its own. It watches DNS lookups and TLS handshakes,
 * and records on each call's final response whether that call was answered with a 2xx over a NORMALLY
 * resolved connection. A pinned connection won't do.
 *
 * Every callback is forwarded to [delegate] unchanged.
 *
 * Only calls to hosts accepted by [isInitHost] are stamped with an attempt and can record a recovery in
 * [state].
 */
internal class DnsFilteredRecoveryListener(
    private val delegate: EventListener,
    private val state: DnsFilteredState,
    private val origins: ConnectionDnsOrigins,
    private val isInitHost: (String) -> Boolean,
) : EventListener() {

    companion object {
        private val logger: CloudXLogger = CXLogger.forComponent("DnsFilteredRecovery")

        /**
         * Wraps the listener [inner] creates for every call in a [DnsFilteredRecoveryListener].
         */
        fun factory(
            inner: EventListener.Factory,
            state: DnsFilteredState = DnsFilteredState.shared,
            origins: ConnectionDnsOrigins = ConnectionDnsOrigins.shared,
            isInitHost: (String) -> Boolean = { CloudXResilientDns.isSdkInitHost(it) },
        ): EventListener.Factory = EventListener.Factory { call ->
            DnsFilteredRecoveryListener(inner.create(call), state, origins, isInitHost)
        }
    }

    /** Session sequence number stamped at `callStart`; non-null marks an instrumented call. */
    @Volatile
    private var attempt: Long? = null

    /** The connection acquired for this call (until `connectionReleased`), to read the final origin from. */
    @Volatile
    private var connection: Connection? = null

    /** The origin the last lookup returned; a handshake pairs with it by callback order. */
    @Volatile
    private var lookup: DnsOrigin? = null

    /**
     * True between `responseHeadersEnd` and `callEnd` for a success on a normally resolved connection. A
     * redirect chain's intermediate responses are overwritten by the final one, so the last response's
     * outcome sticks.
     */
    @Volatile
    private var recovered = false

    /**
     * Handshake → origin pairs, matched by object identity. The table is never cleared.
     */
    private val handshakes = mutableListOf<Pair<Handshake, DnsOrigin>>()

    private fun isRecovery(call: Call, response: Response): Boolean {
        // Only a stamped init-host call with a 2xx final response can count, and the final URL
        // must be HTTPS on the same host the call asked for, so a redirect to another host never
        // records a recovery.
        if (attempt == null || !response.isSuccessful) return false
        val url = response.request.url
        if (!url.isHttps || !url.host.equals(call.request().url.host, ignoreCase = true)) return false
        // With no acquired connection or no origin recorded for it, the call cannot show how its
        // address was resolved, so it is not counted.
        val origin = connection?.let { origins.get(it) } ?: return false
        // A pinned origin is excluded, and the origin must have resolved this exact host, so a
        // connection whose origin names another hostname does not clear the mark.
        return !origin.pinned && origin.hostname.equals(url.host, ignoreCase = true)
    }

    override fun cacheConditionalHit(call: Call, cachedResponse: Response) = delegate.cacheConditionalHit(call, cachedResponse)

    override fun cacheHit(call: Call, response: Response) = delegate.cacheHit(call, response)

    override fun cacheMiss(call: Call) = delegate.cacheMiss(call)

    override fun callEnd(call: Call) {
        attempt?.let { stamped ->
            if (recovered) {
                // Reset first so the same recovery is never recorded twice for one listener.
                recovered = false
                // Read before recording so the log fires only when this call moved the state from
                // filtered to clear.
                val wasFiltered = state.isFiltered()
                state.recordRecovery(stamped)
                if (wasFiltered && !state.isFiltered()) {
                    // Only an attempt newer than the last recorded success clears the mark, so this fires
                    // only for a real clear.
                    logger.i("dnsFiltered cleared: ${call.request().url.host} answered 2xx over a normally resolved connection")
                }
            }
        }
        delegate.callEnd(call)
    }

    override fun callFailed(call: Call, ioe: IOException) {
        // A recovery noted earlier in this call must not outlive a call that then failed.
        recovered = false
        delegate.callFailed(call, ioe)
    }

    override fun callStart(call: Call) {
        // Only init-host calls are stamped with an attempt.
        if (isInitHost(call.request().url.host)) attempt = state.beginAttempt()
        delegate.callStart(call)
    }

    override fun canceled(call: Call) = delegate.canceled(call)

    override fun connectEnd(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: Protocol?) =
        delegate.connectEnd(call, inetSocketAddress, proxy, protocol)

    override fun connectFailed(
        call: Call,
        inetSocketAddress: InetSocketAddress,
        proxy: Proxy,
        protocol: Protocol?,
        ioe: IOException,
    ) = delegate.connectFailed(call, inetSocketAddress, proxy, protocol, ioe)

    override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) =
        delegate.connectStart(call, inetSocketAddress, proxy)

    override fun connectionAcquired(call: Call, connection: Connection) {
        // Record on the CONNECTION rather than the call, so a reused connection keeps its origin and
        // callEnd reads it back from the same table. The handshake identifies which attempt completed.
        connection.handshake()?.let { handshake ->
            synchronized(handshakes) { handshakes.firstOrNull { it.first === handshake }?.second }
        }?.let { origins.record(connection, it) }
        // Kept only so isRecovery can read the origin; cleared on release so a later response on
        // another connection cannot use a stale one.
        this.connection = connection
        delegate.connectionAcquired(call, connection)
    }

    override fun connectionReleased(call: Call, connection: Connection) {
        this.connection = null
        delegate.connectionReleased(call, connection)
    }

    override fun dnsEnd(call: Call, domainName: String, inetAddressList: List<InetAddress>) {
        // Only answers of type ResolvedAnswers carry an origin; any other list clears lookup so a
        // later handshake is not paired with an older lookup.
        lookup = (inetAddressList as? ResolvedAnswers)?.origin
        delegate.dnsEnd(call, domainName, inetAddressList)
    }

    override fun dnsStart(call: Call, domainName: String) = delegate.dnsStart(call, domainName)

    override fun proxySelectEnd(call: Call, url: HttpUrl, proxies: List<Proxy>) =
        delegate.proxySelectEnd(call, url, proxies)

    override fun proxySelectStart(call: Call, url: HttpUrl) = delegate.proxySelectStart(call, url)

    override fun requestBodyEnd(call: Call, byteCount: Long) = delegate.requestBodyEnd(call, byteCount)

    override fun requestBodyStart(call: Call) = delegate.requestBodyStart(call)

    override fun requestFailed(call: Call, ioe: IOException) = delegate.requestFailed(call, ioe)

    override fun requestHeadersEnd(call: Call, request: Request) = delegate.requestHeadersEnd(call, request)

    override fun requestHeadersStart(call: Call) = delegate.requestHeadersStart(call)

    override fun responseBodyEnd(call: Call, byteCount: Long) = delegate.responseBodyEnd(call, byteCount)

    override fun responseBodyStart(call: Call) = delegate.responseBodyStart(call)

    override fun responseFailed(call: Call, ioe: IOException) = delegate.responseFailed(call, ioe)

    override fun responseHeadersEnd(call: Call, response: Response) {
        // Evaluated on every response, so with redirects only the last response's result survives
        // to callEnd.
        recovered = isRecovery(call, response)
        delegate.responseHeadersEnd(call, response)
    }

    override fun responseHeadersStart(call: Call) = delegate.responseHeadersStart(call)

    override fun satisfactionFailure(call: Call, response: Response) = delegate.satisfactionFailure(call, response)

    override fun secureConnectEnd(call: Call, handshake: Handshake?) {
        // Pairs by callback order: the handshake takes whatever lookup was last seen on this call.
        val origin = lookup
        if (handshake != null && origin != null) {
            // Guarded because connectionAcquired reads the list under the same lock.
            synchronized(handshakes) { handshakes += (handshake to origin) }
        }
        delegate.secureConnectEnd(call, handshake)
    }

    override fun secureConnectStart(call: Call) = delegate.secureConnectStart(call)
}
