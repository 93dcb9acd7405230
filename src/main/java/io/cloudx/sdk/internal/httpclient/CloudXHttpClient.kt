package io.cloudx.sdk.internal.httpclient

import android.content.Context
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.internal.util.ContextSingleton
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * OkHttpClient singletons for different use cases.
 *
 * Default (instance): No keep-alive ping.
 * Ping (pingingInstance): With 25s keep-alive ping. Chosen for the unified init-server host.
 */
object CloudXHttpClient {

    // Keep-alive ping interval for clients that talk to the unified init-server host.
    private const val KEEP_ALIVE_PING_SECONDS = 25L

    /**
     * Each client is built lazily once per process. Every variant except the default one is cloned
     * from instance, so all share one connection pool and dispatcher.
     */
    private val singleton = ContextSingleton { ctx -> createSingleton(ctx) }
    private val rendererSingleton = ContextSingleton { ctx -> createRendererClient(ctx) }
    private val pingingSingleton = ContextSingleton { ctx -> createPingingClient(ctx) }
    private val gzipSingleton = ContextSingleton { ctx -> createGzipClient(ctx) }
    private val pingingGzipSingleton = ContextSingleton { ctx -> createPingingGzipClient(ctx) }

    private fun createSingleton(context: Context): OkHttpClient {
        // Ordinary interceptors run once per call. The network interceptor runs on each network
        // attempt, after a connection is chosen, so it can see that connection's state.
        return OkHttpClient.Builder()
            .addInterceptor(UserAgentInterceptor(UserAgentProvider.instance(context)))
            .addInterceptor(createLoggingInterceptor())
            .addNetworkInterceptor(ConnectionStateInterceptor())
            .eventListenerFactory(
                DnsFilteredRecoveryListener.factory(
                    ConnectionStateEventListener.factory(OkHttpMetricsEventListener.factory()),
                ),
            )
            .dns(CloudXResilientDns.forContext(context))
            .connectTimeout(15, TimeUnit.SECONDS)  // TCP connect; fast fail on offline
            // Read/write bound a silent server so a peer that never answers cannot hang a call.
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            // Bounds total wall-time of a single call.
            .callTimeout(30, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            .build()
    }

    // Creates OkHttpClient with 25s keep-alive ping on top of the default client.
    private fun createPingingClient(context: Context): OkHttpClient =
        instance(context).newBuilder()
            .withKeepAlivePing()
            .build()

    // Renderer-facing client: same base config as the default instance, with the renderer's DNS resolver.
    private fun createRendererClient(context: Context): OkHttpClient =
        instance(context).newBuilder()
            .dns(CloudXResilientDns.forRenderer(context))
            .build()

    // Default client plus the gzip request interceptor. Built by cloning [instance] so it shares its ConnectionPool.
    private fun createGzipClient(context: Context): OkHttpClient =
        instance(context).newBuilder()
            .addNetworkInterceptor(GzipRequestInterceptor())
            .build()

    // Pinging sibling of [createGzipClient]: gzip client + keep-alive ping.
    private fun createPingingGzipClient(context: Context): OkHttpClient =
        gzipInstance(context).newBuilder()
            .withKeepAlivePing()
            .build()

    // Host of the configured init server.
    private fun unifiedHost(): String? = toHttpHostOrNull(CXDebugConfig.initServer.url)

    /** True when [url] targets the unified init-server host. */
    internal fun isUnifiedHost(url: String): Boolean {
        // A URL with no parsable host never counts as the unified host.
        val host = toHttpHostOrNull(url) ?: return false
        // When unifiedHost() returns null, equals gives false, so no URL matches.
        return host.equals(unifiedHost(), ignoreCase = true)
    }

    /** Client for [url]: pinging client for the unified host, shared client otherwise. */
    fun clientFor(context: Context, url: String): OkHttpClient =
        if (isUnifiedHost(url)) pingingInstance(context) else instance(context)

    /** Gzip client for [url]: pinging gzip client for the unified host, gzip client otherwise. */
    fun gzipClientFor(context: Context, url: String): OkHttpClient =
        if (isUnifiedHost(url)) pingingGzipInstance(context) else gzipInstance(context)

    /** Default client. Uses no ping; same ConnectionPool as [pingingInstance]. */
    fun instance(context: Context): OkHttpClient = singleton.get(context)

    /** Renderer-facing client. Same config as [instance] but with the renderer's DNS resolver. */
    fun rendererInstance(context: Context): OkHttpClient = rendererSingleton.get(context)

    /** [instance] with a 25s keep-alive ping. */
    fun pingingInstance(context: Context): OkHttpClient = pingingSingleton.get(context)

    /** Gzip sibling of [instance]: adds [GzipRequestInterceptor]. */
    fun gzipInstance(context: Context): OkHttpClient = gzipSingleton.get(context)

    /** Pinging ([pingingInstance]) sibling of [gzipInstance]: keep-alive ping + gzip. */
    fun pingingGzipInstance(context: Context): OkHttpClient = pingingGzipSingleton.get(context)

    // Hosts already prewarmed in this process; prewarm runs once per host. Concurrent set so callers on
    // different threads cannot race on the check-then-add gate in prewarm().
    private val prewarmedHosts: MutableSet<String> =
        Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())

    /**
     * Prewarm a connection to [url]'s host on its own daemon [Thread], so it is safe to call from the main
     * thread. No-op when [url] has no host or when its host was already prewarmed in this process. Uses the
     * client chosen by [clientFor]; failures are logged and discarded.
     */
    fun prewarm(context: Context, url: String) {
        val host = toHttpHostOrNull(url) ?: return
        // The host is recorded before the thread starts, so a failed prewarm is not retried in
        // this process.
        if (!prewarmedHosts.add(host)) return
        // Only the application context is captured, so the thread never keeps an Activity alive.
        val appCtx = context.applicationContext
        val thread = Thread(
            {
                val client = try {
                    clientFor(appCtx, url)
                } catch (e: Exception) {
                    CXLogger.w("CloudXHttpClient", "prewarm client construction failed", e)
                    return@Thread
                }
                // DNS rescue is turned off for this best-effort request so a prewarm cannot start
                // DNS recovery.
                CloudXResilientDns.withRescueSuppressed { prewarmConnection(client, url) }
            },
            "CloudXPrewarm",
        )
        // A daemon thread does not stop the JVM from exiting while a prewarm is still running.
        thread.isDaemon = true
        thread.start()
    }

    // Issues a HEAD to [url] marked as SDK-internal and closes the response, so the pool holds a live connection.
    internal fun prewarmConnection(client: OkHttpClient, url: String) {
        val request = Request.Builder().url(url).head().markInternal().build()
        try {
            // Closing the response hands the connection back to the pool for reuse; HEAD means
            // there is no body to read.
            client.newCall(request).execute().use { /* no-op */ }
        } catch (e: Exception) {
            // Best-effort: failures are only logged.
            CXLogger.d("CloudXHttpClient", "prewarm request did not complete: ${e.message}")
        }
    }

    // Prewarms the configured init-server host.
    fun prewarmUnifiedHost(context: Context) = prewarm(context, CXDebugConfig.initServer.url)

    /** True once [url]'s host has been prewarmed in this process. Test hook. */
    internal fun isHostPrewarmed(url: String): Boolean =
        toHttpHostOrNull(url) in prewarmedHosts

    // Clears the per-host prewarm dedup set.
    internal fun resetPrewarmedHostsForTest() {
        // Afterwards every host can be prewarmed once more.
        prewarmedHosts.clear()
    }

    // Adds the 25s keep-alive ping interval.
    internal fun OkHttpClient.Builder.withKeepAlivePing(): OkHttpClient.Builder =
        pingInterval(KEEP_ALIVE_PING_SECONDS, TimeUnit.SECONDS)
}
