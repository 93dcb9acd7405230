package io.cloudx.sdk.internal.config

import io.cloudx.sdk.internal.initialization.isTerminalInitError
import io.cloudx.sdk.internal.util.CXResult

/**
 * Owns the cached-config slot and funnels every write and wipe through one lock and one blocked
 * flag, so a refresh, a live fetch and an in-session persist cannot interleave.
 */
internal class CachedConfigRepository(
    private val cacheStore: ConfigCacheStore,
) {

    // Shares the write-lock object with the store so all cache-mutation paths serialise on
    // the same lock.
    private val cacheLock: Any = cacheStore.lock

    // Once set, every cache-write path is a no-op for the lifetime of this repository.
    private var writesBlocked: Boolean = false

    /**
     * Cacheability predicate used by every apply path: cache only when the backend
     * licenses caching ([io.cloudx.sdk.internal.config.Config.deviceConfig]) AND an
     * auction endpoint exists.
     */
    private fun isCacheable(config: Config): Boolean =
        config.deviceConfig.cachedInitEnabled && config.auctionEndpointUrl.isNotBlank()

    /**
     * Shared body of every apply path: when [config] is cacheable and has raw JSON, store
     * it; otherwise either wipe the cache ([wipeWhenDisabled]) or leave it untouched.
     * Returns [config] so callers can `return applyFreshConfig(...)`. Caller MUST hold
     * [cacheLock]. No-op once [writesBlocked].
     */
    private fun applyFreshConfig(
        appKey: String,
        config: Config,
        revision: ConfigRevision?,
        fetchedAtMs: Long?,
        wipeWhenDisabled: Boolean,
    ): Config {
        // After a hard stop, even a cacheable config must not bring the cache back for the rest of
        // this repository's life.
        if (writesBlocked) return config
        val rawJson = config.rawJson
        when {
            // A cacheable config with null raw JSON falls to the else branch, so it may wipe the
            // cache rather than store anything.
            isCacheable(config) && rawJson != null -> cacheStore.write(appKey, rawJson, revision, fetchedAtMs)
            else -> if (wipeWhenDisabled) cacheStore.wipe()
        }
        return config
    }

    /**
     * Hard stop (called by the caller inside its [cacheLock] block): wipe the cache and
     * block all later cache writes.
     */
    private fun blockWrites() {
        cacheStore.wipe()
        // The flag is set after the wipe under the same lock, so no write can land between them.
        writesBlocked = true
    }

    /**
     * Applies a network-fetched [config] via [applyFreshConfig]. A non-cacheable config
     * leaves the existing cache untouched.
     *
     * When [isStale] reports true at the write point, the write is dropped.
     */
    fun applyLiveFetch(
        appKey: String,
        config: Config,
        fetchedAtMs: Long? = null,
        isStale: () -> Boolean = { false },
    ) {
        // Revision is the fetched config's own revision.
        synchronized(cacheLock) {
            // Staleness is checked inside the lock so a newer apply that finished first cannot be
            // overwritten by this older result.
            if (isStale()) return
            applyFreshConfig(appKey, config, config.configRevision, fetchedAtMs, wipeWhenDisabled = false)
        }
    }

    /**
     * Refresh path. A fetched config without an auction endpoint, or a terminal init
     * failure, wipes the cache and blocks further writes; otherwise the config is applied
     * via [applyFreshConfig], wiping the cache when it is not cacheable.
     *
     * The stale check is done in the same synchronized block as the cache write.
     */
    fun applyRefresh(
        appKey: String,
        fetched: CXResult<Config>,
        isStale: () -> Boolean = { false },
        fetchedAtMs: Long? = null,
    ): Config? {
        var appliedConfig: Config? = null
        synchronized(cacheLock) {
            // A stale refresh returns null without wiping or blocking, leaving the current cache
            // as it is.
            if (isStale()) return@synchronized
            when (fetched) {
                is CXResult.Success -> {
                    val enabled = fetched.value
                    // Set before the endpoint check so a config with a blank endpoint is still
                    // returned to the caller even though it is not cached.
                    appliedConfig = enabled
                    if (enabled.auctionEndpointUrl.isBlank()) {
                        // No auction endpoint: wipe the cache and block further writes.
                        blockWrites()
                    } else {
                        appliedConfig =
                            applyFreshConfig(appKey, enabled, enabled.configRevision, fetchedAtMs, wipeWhenDisabled = true)
                    }
                }
                is CXResult.Failure -> {
                    // Only terminal init errors block writes; a transient failure leaves the cache
                    // in place for a later retry.
                    if (isTerminalInitError(fetched.error)) {
                        blockWrites()
                    }
                }
            }
        }
        // Null means stale or failed; a non-null value was accepted, whether or not it was
        // written.
        return appliedConfig
    }

    /**
     * Re-persists the live applied [snapshot] to the cache slot for [appKey], with the
     * snapshot's revision and fetchedAt, under the cache lock and gated on [isStale].
     * A snapshot with no raw JSON, or a non-cacheable config, wipes the cache instead.
     */
    fun persistApplied(
        appKey: String,
        snapshot: ConfigSnapshot,
        isStale: () -> Boolean = { false },
    ) {
        synchronized(cacheLock) {
            // A stale snapshot is dropped, so a slower envelope apply cannot replace a cache
            // written by a newer one.
            if (isStale()) return
            applyFreshConfig(
                appKey,
                snapshot.config,
                snapshot.revision,
                snapshot.fetchedAtMs,
                wipeWhenDisabled = true,
            )
        }
    }

    /**
     * Reads the cached config for [appKey] if any. The cache value is re-parsed
     * into a Config; if the parse fails, the cache is wiped and null is returned.
     *
     * A non-cacheable cached config is ignored and the cache is wiped.
     */
    suspend fun readCachedConfig(appKey: String): Config? {
        // The read itself happens outside the lock; only the wipes below take it.
        val cachedRaw = cacheStore.read(appKey) ?: return null
        return when (val parsed = jsonToConfig(cachedRaw)) {
            is CXResult.Success -> {
                // A cached config is only usable if still cacheable + has an auction endpoint.
                when {
                    // Cacheability is re-checked because device settings or the endpoint in the
                    // stored payload may no longer allow caching.
                    isCacheable(parsed.value) -> parsed.value
                    else -> {
                        // Wiping here means a non-cacheable payload is discarded once rather than
                        // re-parsed on every start.
                        synchronized(cacheLock) { cacheStore.wipe() }
                        null
                    }
                }
            }
            is CXResult.Failure -> {
                // Cached payload no longer parses — drop the cache.
                synchronized(cacheLock) { cacheStore.wipe() }
                // An unparseable payload is wiped so later reads do not fail on it again.
                null
            }
        }
    }

    /**
     * Deletes the persisted cache entry under the same lock used by the other
     * cache paths.
     */
    fun wipe() = synchronized(cacheLock) { cacheStore.wipe() }
}
