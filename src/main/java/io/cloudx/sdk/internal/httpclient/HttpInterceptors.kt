package io.cloudx.sdk.internal.httpclient

import io.cloudx.sdk.internal.CXLogger
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import okhttp3.Call
import okhttp3.Connection
import okhttp3.EventListener
import okhttp3.Interceptor
import okhttp3.Protocol
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.Buffer
import okio.GzipSink
import okio.buffer

/** Logs each call's method, URL, status and duration at debug level. */
internal fun createLoggingInterceptor(): Interceptor = Interceptor { chain ->
    val request = chain.request()
    val startNs = System.nanoTime()
    val response = chain.proceed(request)
    // Integer division truncates, e.g. 2_900_000 ns logs as 2 ms.
    val tookMs = (System.nanoTime() - startNs) / 1_000_000
    CXLogger.d("HttpClient", "${request.method} ${request.url} -> ${response.code} (${tookMs}ms)")
    response
}

/**
 * Network interceptor: stamps an SDK-internal request (one tagged with [CXConnectionState]) with
 * [HEADER_CONNECTION_STATE], telling whether it went over a new or a reused connection.
 */
internal class ConnectionStateInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // Untagged requests pass through without the header.
        val state = request.tag(CXConnectionState::class.java) ?: return chain.proceed(request)
        // As a network interceptor it runs after OkHttp has acquired the connection, so the
        // listener has already set newConnection by now.
        return chain.proceed(
            request.newBuilder().header(HEADER_CONNECTION_STATE, state.consumeHeaderValue()).build(),
        )
    }
}

/**
 * Reports to an SDK-internal call's [CXConnectionState] whether it opened a new connection, and
 * forwards every event to the listener [delegate].
 */
internal class ConnectionStateEventListener(private val delegate: EventListener) : EventListener() {

    /**
     * Only the events overridden in this class reach the delegate. Add an override to forward any
     * other event.
     */
    override fun callStart(call: Call) = delegate.callStart(call)
    override fun dnsStart(call: Call, domainName: String) = delegate.dnsStart(call, domainName)
    override fun dnsEnd(call: Call, domainName: String, inetAddressList: List<java.net.InetAddress>) =
        delegate.dnsEnd(call, domainName, inetAddressList)

    override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {
        // Set before delegating. Any connect this call starts marks it as a new connection, even
        // one that later fails.
        call.request().tag(CXConnectionState::class.java)?.newConnection = true
        delegate.connectStart(call, inetSocketAddress, proxy)
    }

    override fun connectEnd(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: Protocol?) =
        delegate.connectEnd(call, inetSocketAddress, proxy, protocol)

    override fun connectFailed(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: Protocol?, ioe: IOException) =
        delegate.connectFailed(call, inetSocketAddress, proxy, protocol, ioe)

    override fun connectionAcquired(call: Call, connection: Connection) {
        // A connection acquired without a connect of this call's own is a pooled one.
        call.request().tag(CXConnectionState::class.java)?.let { if (it.newConnection == null) it.newConnection = false }
        delegate.connectionAcquired(call, connection)
    }

    override fun connectionReleased(call: Call, connection: Connection) = delegate.connectionReleased(call, connection)
    override fun responseHeadersEnd(call: Call, response: Response) = delegate.responseHeadersEnd(call, response)
    override fun callEnd(call: Call) = delegate.callEnd(call)
    override fun callFailed(call: Call, ioe: IOException) = delegate.callFailed(call, ioe)
    override fun canceled(call: Call) = delegate.canceled(call)

    companion object {
        // Wraps the listener the inner factory makes for each call, so both see every forwarded
        // event.
        fun factory(inner: EventListener.Factory): EventListener.Factory =
            EventListener.Factory { call -> ConnectionStateEventListener(inner.create(call)) }
    }
}

/** Logs DNS, connect and whole-call timings of each call at debug level. */
internal class OkHttpMetricsEventListener : EventListener() {
    /**
     * The factory makes one instance per call, so these fields are per call. A second connect
     * overwrites connectStartNs.
     */
    private var callStartNs = 0L
    private var dnsStartNs = 0L
    private var connectStartNs = 0L

    override fun callStart(call: Call) {
        callStartNs = System.nanoTime()
    }

    override fun dnsStart(call: Call, domainName: String) {
        dnsStartNs = System.nanoTime()
    }

    override fun dnsEnd(call: Call, domainName: String, inetAddressList: List<java.net.InetAddress>) {
        log(call, "dns", dnsStartNs)
    }

    override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {
        connectStartNs = System.nanoTime()
    }

    override fun connectEnd(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: Protocol?) {
        log(call, "connect", connectStartNs)
    }

    override fun callEnd(call: Call) {
        log(call, "call", callStartNs)
    }

    override fun callFailed(call: Call, ioe: IOException) {
        log(call, "call failed (${ioe.javaClass.simpleName})", callStartNs)
    }

    private fun log(call: Call, what: String, startNs: Long) {
        CXLogger.d("HttpMetrics", "${call.request().url.host} $what ${(System.nanoTime() - startNs) / 1_000_000}ms")
    }

    companion object {
        fun factory(): EventListener.Factory = EventListener.Factory { OkHttpMetricsEventListener() }
    }
}

/**
 * Network interceptor: gzips a request body that is not already encoded. The body is compressed
 * up front, so the request carries the compressed length.
 */
internal class GzipRequestInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val body = request.body
        // A body that is absent or already encoded passes through. Setting Content-Encoding
        // upstream is how to opt out.
        if (body == null || request.header("Content-Encoding") != null) return chain.proceed(request)
        // The whole body is compressed in memory so its length is known before sending.
        val gzipped = body.gzip()
        return chain.proceed(
            request.newBuilder()
                .header("Content-Encoding", "gzip")
                .header("Content-Length", gzipped.contentLength().toString())
                .method(request.method, gzipped)
                .build(),
        )
    }

    private fun RequestBody.gzip(): RequestBody {
        val compressed = Buffer()
        // Closing the gzip sink writes the gzip trailer. Reading the buffer before close would
        // give a truncated stream.
        GzipSink(compressed).buffer().use { writeTo(it) }
        // The original content type is kept, and the length comes from the compressed bytes.
        return compressed.readByteString().toRequestBody(contentType())
    }
}
