package io.cloudx.sdk.internal.httpclient

import android.content.Context
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.testing.CXDebugConfig
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.WeakHashMap
import okhttp3.Connection
import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient

/** Resolves a host name to its addresses; throws [UnknownHostException] when it cannot. */
internal interface HostResolver {
    @Throws(UnknownHostException::class)
    fun resolve(hostname: String): List<InetAddress>

    /** Resolves again after a lookup that failed for [priorFailure]. */
    @Throws(UnknownHostException::class)
    fun resolve(hostname: String, priorFailure: DnsFilteredReason): List<InetAddress> = resolve(hostname)
}

/** Why the system resolver's answer for an init host was judged filtered; [wire] is the value sent. */
internal enum class DnsFilteredReason(val wire: String) {
    /**
     * Declaration order is the ranking that strongest uses, so reordering these entries changes
     * which reason wins.
     */
    ERROR("error"),
    NXDOMAIN("nxdomain"),
    SINKHOLE("sinkhole");

    /** The more telling of this reason and [other]: a sinkhole over NXDOMAIN over a plain error. */
    fun strongest(other: DnsFilteredReason?): DnsFilteredReason =
        if (other != null && other.ordinal > ordinal) other else this
}

/** An answer list that remembers which lookup produced it. */
internal class ResolvedAnswers(
    answers: List<InetAddress>,
    val origin: DnsOrigin,
) : List<InetAddress> by answers

/** Which lookup each pooled connection's address came from, for the connections' lifetime. */
internal class ConnectionDnsOrigins {
    /**
     * Weak keys let a closed connection be garbage collected with its entry. Every access is
     * synchronized because WeakHashMap is not thread-safe.
     */
    private val origins = WeakHashMap<Connection, DnsOrigin>()

    fun record(connection: Connection, origin: DnsOrigin) {
        synchronized(origins) { origins[connection] = origin }
    }

    fun get(connection: Connection): DnsOrigin? = synchronized(origins) { origins[connection] }

    companion object {
        /**
         * One instance for the whole process, so whatever records an origin and whatever reads it
         * see the same map.
         */
        val shared = ConnectionDnsOrigins()
    }
}

/** The host of [url], or null when it is not an http(s) URL. */
internal fun toHttpHostOrNull(url: String): String? = url.toHttpUrlOrNull()?.host

/** True for any verdict that suspects the system resolver. */
internal val ResolverVerdict.isSuspect: Boolean
    get() = name.startsWith("SUSPECT_")

/** A suspected resolver is worth racing a cache-bypass lookup against. */
internal val ResolverVerdict.warrantsHedge: Boolean
    get() = isSuspect

/**
 * The SDK's DNS: the system resolver, and for the SDK's init host a cache-bypass lookup when the
 * system answer is missing or only sinkhole addresses (unless rescue is off or suppressed).
 */
internal object CloudXResilientDns {

    private val logger = CXLogger.forComponent("CloudXResilientDns")
    /**
     * A ThreadLocal, so suppression affects only lookups made on the thread that turned it on.
     */
    private val rescueSuppressed = ThreadLocal<Boolean>()

    fun systemResolver(): HostResolver = object : HostResolver {
        override fun resolve(hostname: String): List<InetAddress> = Dns.SYSTEM.lookup(hostname)
    }

    /**
     * Host names are compared case-insensitively. An init URL that is not http(s) gives a null
     * host, which never matches.
     */
    fun isSdkInitHost(host: String): Boolean =
        host.equals(toHttpHostOrNull(CXDebugConfig.initServer.url), ignoreCase = true)

    fun sinkholeRescueEnabled(): Boolean = CXDebugConfig.sinkholeRescueEnabled

    fun sinkholeRescueEpoch(): Int = CXDebugConfig.sinkholeRescueEpoch.get()

    /** Runs [block] with rescue lookups off on this thread. */
    fun <T> withRescueSuppressed(block: () -> T): T {
        // The previous value is restored rather than cleared, so a nested call does not end an
        // outer call's suppression.
        val previous = rescueSuppressed.get()
        rescueSuppressed.set(true)
        try {
            return block()
        } finally {
            rescueSuppressed.set(previous)
        }
    }

    fun forContext(context: Context): Dns = ResilientDns(
        system = systemResolver(),
        bypass = InitDnsRescue.bypassResolver(),
        state = DnsFilteredState.shared,
    )

    /** The renderer's DNS: system answers without sinkhole addresses. */
    fun forRenderer(context: Context): Dns = object : Dns {
        override fun lookup(hostname: String): List<InetAddress> {
            // Unroutable addresses are dropped and there is never a bypass lookup. An answer with
            // none left fails like a missing host.
            val answers = Dns.SYSTEM.lookup(hostname).routableAnswers()
            if (answers.isEmpty()) throw UnknownHostException("No routable address for $hostname")
            return answers
        }
    }

    private class ResilientDns(
        private val system: HostResolver,
        private val bypass: HostResolver?,
        private val state: DnsFilteredState,
    ) : Dns {
        override fun lookup(hostname: String): List<InetAddress> {
            // Non-null only for the init host with rescue enabled and not suppressed on this
            // thread. Every other lookup behaves like the plain system resolver.
            val rescue = bypass?.takeIf {
                isSdkInitHost(hostname) && sinkholeRescueEnabled() && rescueSuppressed.get() != true
            }
            val failure: DnsFilteredReason = try {
                val answers = system.resolve(hostname)
                val routable = answers.routableAnswers()
                // If any address is routable, the full system answer is returned as is, marked
                // unpinned.
                if (rescue == null || routable.isNotEmpty()) {
                    return ResolvedAnswers(answers, DnsOrigin(hostname, pinned = false))
                }
                // Reached only when rescue is possible and the system answer had no routable
                // address.
                DnsFilteredReason.SINKHOLE
            } catch (e: UnknownHostException) {
                // Without rescue, the system failure propagates unchanged.
                if (rescue == null) throw e
                if (e is DnsNxDomainException) DnsFilteredReason.NXDOMAIN else DnsFilteredReason.ERROR
            }
            logger.w("System DNS answer for $hostname looks filtered ($failure); resolving with cache bypass")
            val attempt = state.beginAttempt()
            // rescue is non-null here because every path where it was null has already returned or
            // thrown. The attempt begins before the lookup, and a failed rescue never reaches
            // recordSuccess.
            val rescued = rescue!!.resolve(hostname, failure).routableAnswers()
            if (rescued.isEmpty()) throw UnknownHostException("No routable address for $hostname")
            state.recordSuccess(attempt, usedPinnedResolver = true, reason = failure)
            return ResolvedAnswers(rescued, DnsOrigin(hostname, pinned = true))
        }
    }
}

/** Builds the init fetch's rescue client: the same client resolving through the cache-bypass resolver. */
internal object InitDnsRescue {

    /** The cache-bypass resolver, or null below API 29 where there is none. */
    fun bypassResolver(): HostResolver? = DnsHealthProbe.defaultBypassResolver()

    fun rescueClientFor(client: OkHttpClient): OkHttpClient? {
        // With no bypass resolver, callers get no rescue client and keep the original one.
        val bypass = bypassResolver() ?: return null
        return client.newBuilder()
            .dns(object : Dns {
                // Every answer is marked pinned, and this path does not drop unroutable addresses.
                override fun lookup(hostname: String): List<InetAddress> =
                    ResolvedAnswers(bypass.resolve(hostname), DnsOrigin(hostname, pinned = true))
            })
            .build()
    }
}

/**
 * Boot-scoped mark that the system resolver failed the init host: while active, init fetches go
 * through the rescue client first. Persisted with the boot's start time, so a reboot lifts it.
 */
internal class ResolverQuarantine(
    private val prefs: android.content.SharedPreferences,
    private val bootStartMs: () -> Long = {
        System.currentTimeMillis() - android.os.SystemClock.elapsedRealtime()
    },
) {
    fun isActive(): Boolean {
        val markedBoot = prefs.getLong(KEY_BOOT, 0L)
        // Boot start times read at different moments differ by clock drift only.
        return markedBoot != 0L && kotlin.math.abs(markedBoot - bootStartMs()) < BOOT_TOLERANCE_MS
    }

    fun activate() {
        // apply writes to disk asynchronously, but isActive in this process sees the new value at
        // once.
        prefs.edit().putLong(KEY_BOOT, bootStartMs()).apply()
    }

    fun clear() {
        prefs.edit().remove(KEY_BOOT).apply()
    }

    companion object {
        private const val PREFS = "cloudx_resolver_quarantine"
        private const val KEY_BOOT = "quarantined_boot_start_ms"
        private const val BOOT_TOLERANCE_MS = 10_000L

        fun create(context: Context): ResolverQuarantine =
            ResolverQuarantine(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE))
    }
}

/** The cache-bypass lookup was interrupted. */
internal class DnsUnavailableException(message: String) : UnknownHostException(message)

/** The cache-bypass lookup got no answer in time. */
internal class DnsTimeoutException(message: String) : UnknownHostException(message)

/** The failure of a cache-bypass lookup: NXDOMAIN (rcode 3) as such, else a plain unknown host. */
internal fun cacheBypassFailure(
    failure: Throwable?,
    lastEmptyAnswerRcode: Int?,
    notFound: String,
): UnknownHostException {
    /**
     * Rcode 3 is NXDOMAIN in DNS. Only the rcode of the last empty answer decides. The cause is
     * attached when one is given.
     */
    val error = if (lastEmptyAnswerRcode == RCODE_NXDOMAIN) DnsNxDomainException(notFound) else UnknownHostException(notFound)
    if (failure != null) error.initCause(failure)
    return error
}

private const val RCODE_NXDOMAIN = 3
