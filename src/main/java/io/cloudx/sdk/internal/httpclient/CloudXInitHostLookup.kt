/*
 * Resolves SDK init hosts through an injected pinned lookup, but only while the resilient DNS
 * sinkhole rescue is enabled; otherwise it returns an empty list. resolveAfter first checks the
 * per-host answer cache, then elects one leader per host through publish. The leader runs the
 * lookup, caches non-empty answers stamped with the current rescue epoch, trims the cache and
 * reports the recovery through onUsed. It then hands its result or UnknownHostException to waiting
 * followers via HostCall.finish, and retire clears the in-flight entry. Companion instances share
 * one lazily built pinned lookup.
 */
package io.cloudx.sdk.internal.httpclient

import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.common.service.TimeProviderService
import okhttp3.Dns
import okhttp3.OkHttpClient
import java.net.InetAddress
import java.net.Proxy
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * [HostResolver] that recovers SDK init hosts through a pinned lookup while the
 * sinkhole rescue is enabled; other hosts get an empty answer. Answers are cached
 * per rescue epoch for 60 s (at most 32 entries), and concurrent lookups of one
 * host share a single call with a 4 s ceiling.
 */
internal class CloudXInitHostLookup(
    private val pinnedLookup: (String) -> PinnedWalk,
    private val isInitHost: (String) -> Boolean = { CloudXResilientDns.isSdkInitHost(it) },
    private val nowMs: () -> Long = { TimeProviderService().elapsedRealtime() },
    private val onUsed: (
        String,
        Long,
        String?,
        DnsFilteredReason?,
    ) -> Unit = ::trackInitHostPin,
    private val onJoined: (String) -> Unit = {},
) : HostResolver {

    // Adapts a plain OkHttp Dns into a pinned lookup whose answers pass through routableAnswers
    // and carry a null provider id, so the log line and onUsed name no provider.
    constructor(
        dns: Dns,
        isInitHost: (String) -> Boolean = { CloudXResilientDns.isSdkInitHost(it) },
        nowMs: () -> Long = { TimeProviderService().elapsedRealtime() },
        onUsed: (
            String,
            Long,
            String?,
            DnsFilteredReason?,
        ) -> Unit = ::trackInitHostPin,
        onJoined: (String) -> Unit = {},
    ) : this(
        pinnedLookup = { hostname -> PinnedWalk(routableAnswers(dns.lookup(hostname)), null) },
        isInitHost = isInitHost,
        nowMs = nowMs,
        onUsed = onUsed,
        onJoined = onJoined,
    )

    private val logger = CXLogger.forComponent("InitHostLookup")
    // An entry counts only while its epoch equals the current rescue epoch and expiresAtMs is
    // later than now.
    private val answers = ConcurrentHashMap<String, CachedAnswer>()
    // Holds at most one in-flight HostCall per hostname, and is only written under
    // synchronized(calls), so publish and retire agree on who leads.
    private val calls = ConcurrentHashMap<String, HostCall>()

    /** Drops expired answers, then evicts soonest-to-expire past the 32 cap. */
    private fun evict(now: Long, keep: String) {
        // The host being resolved is skipped even when expired, so the leader's just-written
        // answer survives the sweep.
        answers.entries.filter { it.key != keep && it.value.expiresAtMs <= now }.forEach {
            answers.remove(it.key)
        }
        // For example, 34 live entries drop to 32 by removing the two earliest expiries; if only
        // keep is left, minByOrNull yields null and the method returns.
        while (answers.size > 32) {
            val victim = answers.entries
                .filter { it.key != keep }
                .minByOrNull { it.value.expiresAtMs } ?: return
            answers.remove(victim.key)
        }
    }

    /** Join-then-publish: returns the in-flight call for a follower, or publishes
     *  [created] and returns null when there is none or it has passed the ceiling. */
    private fun publish(hostname: String, created: HostCall): HostCall? =
        synchronized(calls) {
            val existing = calls[hostname]
            // A call past its ceiling is replaced rather than joined, so a stuck leader cannot
            // hold followers forever.
            if (existing == null || !existing.withinCap(nowMs())) {
                calls[hostname] = created
                null
            } else {
                existing
            }
        }

    private fun resolveAfter(hostname: String, priorFailure: DnsFilteredReason?): List<InetAddress> {
        // Non-init hosts and a disabled rescue both give an empty list rather than an error, and
        // disabling also drops this host's cached answer.
        if (!isInitHost(hostname)) return emptyList()
        if (!CloudXResilientDns.sinkholeRescueEnabled()) {
            answers.remove(hostname)
            return emptyList()
        }
        // The epoch is read once, so the cache check and the later cache write refer to the same
        // rescue generation.
        val epoch = CloudXResilientDns.sinkholeRescueEpoch()
        answers[hostname]?.let { cached ->
            if (cached.epoch == epoch && cached.expiresAtMs > nowMs()) return cached.addresses
        }
        // The call object is created before publishing, so followers already have something to
        // wait on once this thread becomes leader.
        val created = HostCall(startedAtMs = nowMs())
        // A non-null call means another thread leads, and this one waits for that call's outcome
        // instead of querying again.
        publish(hostname, created)?.let {
            onJoined(hostname)
            return it.await()
        }
        var result = emptyList<InetAddress>()
        var failure: UnknownHostException? = null
        try {
            val now = nowMs()
            // This re-check after winning leadership catches an answer cached by a previous leader
            // between the first check and publish.
            val fresh = answers[hostname]
            if (fresh != null && fresh.epoch == epoch && fresh.expiresAtMs > now) {
                result = fresh.addresses
                // Returning here still runs finally, which hands the cached addresses to any
                // followers.
                return result
            }
            fresh?.let { answers.remove(hostname) }
            val startedNs = System.nanoTime()
            val recovery = pinnedLookup(hostname)
            result = recovery.addresses
            val providerId = recovery.providerId
            // Only a non-empty answer is stored, and only if the rescue is still on with an
            // unchanged epoch, so a result from an older generation is not cached.
            if (result.isNotEmpty() && CloudXResilientDns.sinkholeRescueEnabled() &&
                epoch == CloudXResilientDns.sinkholeRescueEpoch()
            ) {
                // Expiry counts from now, which was read before the lookup, so the lookup's own
                // duration uses up part of the 60 s window.
                answers[hostname] = CachedAnswer(result, now + Dns60TtlMs, epoch)
            }
            evict(now, keep = hostname)
            if (result.isNotEmpty()) {
                // The duration is measured with nanoTime, apart from the injected clock, so a test
                // clock does not distort the reported milliseconds.
                val dnsProviderMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startedNs)
                logger.i("Pinned lookup recovered $hostname${providerId?.let { " via $it" }.orEmpty()} in ${dnsProviderMs}ms")
                onUsed(hostname, dnsProviderMs, providerId, priorFailure)
            }
        } catch (e: UnknownHostException) {
            failure = e
        } finally {
            // This runs on return, on failure and on any other throwable, so followers are always
            // released before the in-flight entry is retired.
            created.finish(result, failure)
            retire(hostname, created)
        }
        // The leader rethrows only after releasing followers, who receive the same exception from
        // await.
        failure?.let { throw it }
        return result
    }

    private fun retire(hostname: String, created: HostCall) {
        // The identity check stops a slower, superseded leader from removing a newer leader's
        // call.
        synchronized(calls) { if (calls[hostname] === created) calls.remove(hostname) }
    }

    @Throws(UnknownHostException::class)
    override fun resolve(hostname: String): List<InetAddress> = resolveAfter(hostname, null)

    @Throws(UnknownHostException::class)
    override fun resolve(hostname: String, priorFailure: DnsFilteredReason): List<InetAddress> =
        resolveAfter(hostname, priorFailure)

    private data class CachedAnswer(
        val addresses: List<InetAddress>,
        val expiresAtMs: Long,
        val epoch: Int,
    )

    // It is an inner class because await reads the outer nowMs clock.
    private inner class HostCall(private val startedAtMs: Long) {
        private val lock = Object()
        private var done = false
        private var result = emptyList<InetAddress>()
        private var error: UnknownHostException? = null

        // Waits for the leader's result, up to 4 s after the call started.
        fun await(): List<InetAddress> {
            val ceiling = startedAtMs + 4000L
            synchronized(lock) {
                while (!done) {
                    val remaining = ceiling - nowMs()
                    if (remaining <= 0) throw UnknownHostException("pinned lookup timed out")
                    try {
                        // Timed wait in 20 ms slices so an injected clock that
                        // doesn't follow wall time is re-checked; a missed
                        // notify costs at most one slice.
                        lock.wait(remaining.coerceAtMost(20L).coerceAtLeast(1L))
                    } catch (e: InterruptedException) {
                        // The interrupt flag is restored before the failure is turned into an
                        // UnknownHostException.
                        Thread.currentThread().interrupt()
                        throw UnknownHostException("pinned lookup interrupted")
                    }
                }
                // Even a finished result is discarded once the ceiling is reached; for example, a
                // call started at 1000 and checked at 5000 throws a timeout.
                if (nowMs() >= ceiling) throw UnknownHostException("pinned lookup timed out")
                error?.let { throw it }
                return result
            }
        }

        fun finish(addresses: List<InetAddress>, failure: UnknownHostException?) {
            synchronized(lock) {
                this.result = addresses
                this.error = failure
                done = true
                lock.notifyAll()
            }
        }

        // Followers join only within the 4 s ceiling; past it a new leader takes over.
        fun withinCap(nowMs: Long): Boolean = nowMs <= startedAtMs + 4000L
    }

    companion object {
        private const val Dns60TtlMs = 60_000L
        /**
         * This is a no-op metric hook, so instances that use it never report recoveries.
         */
        internal val suppressInitHostMetric: (String, Long, String?, DnsFilteredReason?) -> Unit =
            { _, _, _, _ -> }

        // Created on first use.
        private val pinnedLookup: (String) -> PinnedWalk by lazy {
            createPinnedLookup()
        }

        /**
         * Treats every host as an init host and reports nothing, while reusing the same pinned
         * lookup as shared.
         */
        val renderer: CloudXInitHostLookup by lazy {
            CloudXInitHostLookup(
                pinnedLookup = pinnedLookup,
                isInitHost = { true },
                onUsed = suppressInitHostMetric,
            )
        }

        /**
         * Uses the default isSdkInitHost filter and trackInitHostPin reporting.
         */
        val shared: CloudXInitHostLookup by lazy {
            CloudXInitHostLookup(pinnedLookup = pinnedLookup)
        }

        // Direct (no proxy) client with 2 s timeouts for the pinned queries.
        fun createPinnedLookup(): (String) -> PinnedWalk {
            val client = OkHttpClient.Builder()
                .R(Proxy.NO_PROXY)
                .f(2000L, TimeUnit.MILLISECONDS)
                .T(2000L, TimeUnit.MILLISECONDS)
                .e(2000L, TimeUnit.MILLISECONDS)
                .U(false)
                .c()
            // Every query made by the returned function reuses the single client built above.
            return rememberingPinnedLookup { hostname, endpoint, timeoutMs ->
                pinnedQuery(client, endpoint, hostname, timeoutMs)
            }
        }

        /**
         * Each call returns a new instance with its own cache and in-flight map, unlike the lazily
         * shared renderer.
         */
        internal fun forRenderer(
            dns: Dns,
            nowMs: () -> Long = { TimeProviderService().elapsedRealtime() },
        ): CloudXInitHostLookup = CloudXInitHostLookup(
            dns = dns,
            isInitHost = { true },
            nowMs = nowMs,
            onUsed = suppressInitHostMetric,
        )
    }
}
