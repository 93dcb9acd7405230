package io.cloudx.sdk.internal.config

import android.content.Context
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.debugger.DebuggerTestModeRequest
import io.cloudx.sdk.internal.debugger.DebuggerTestModeStore
import io.cloudx.sdk.internal.initialization.InitRetrySchedule
import io.cloudx.sdk.internal.initialization.RetryBackoff
import io.cloudx.sdk.internal.initialization.RetryTriggers
import io.cloudx.sdk.internal.initialization.SystemRetryTriggers
import io.cloudx.sdk.internal.initialization.isRejection
import io.cloudx.sdk.internal.initialization.isTerminalInitError
import io.cloudx.sdk.internal.initialization.retryAfterMs
import io.cloudx.sdk.internal.privacy.PrivacyService
import io.cloudx.sdk.internal.state.SessionIdProvider
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.internal.time.TrustedClock
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.util.withIOContext
import io.cloudx.sdk.toCloudXError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

internal class ConfigService(
    private val appContext: Context,
    private val appKey: String,
    private val pluginVersion: String?,
    private val privacyService: PrivacyService,
    private val trustedClock: TrustedClock,
    private val cacheRepository: CachedConfigRepository,
    private val refreshScope: CoroutineScope = ThreadUtils.createIOScope("ConfigService"),
    private val configApi: ConfigApi = ConfigApi(appContext),
    private val testModeStoreProvider: () -> DebuggerTestModeStore? = { DebuggerTestModeStore.instanceIfPresent(appContext) },
    val sessionId: String = SessionIdProvider.newSessionId(),
    private val timeProvider: TimeProviderService = TimeProviderService(),
    private val configRequestBuilder: suspend (sessionId: String, testMode: Boolean?) -> ConfigRequest = { sessionId, testMode ->
        createConfigRequest(
            context = appContext,
            sessionId = sessionId,
            forceTestMode = testMode,
            pluginVersion = pluginVersion,
            privacyService = privacyService,
        )
    },
    private val retryTriggersFactory: () -> RetryTriggers = { SystemRetryTriggers(appContext) },
    private val retryDelayMs: (attemptIndex: Int) -> Long = { attempt -> InitRetrySchedule.delayMs(attempt) },
    private val debuggerTestModeRequest: DebuggerTestModeRequest = DebuggerTestModeRequest(testModeStoreProvider),
) {

    private val logger = CXLogger.forComponent("ConfigService")

    @Volatile
    private var resolvedConfig: Config? = null

    fun getResolvedConfig(): Config? = resolvedConfig

    @Volatile
    private var resolvedFromCache: Boolean = false

    fun getResolvedFromCache(): Boolean = resolvedFromCache

    @Volatile
    private var pendingRefresh: Boolean = false

    @Volatile
    private var cancelled: Boolean = false

    @Volatile
    private var debuggerLaunch: Boolean = false

    @Volatile
    private var configStore: ConfigStore? = null

    /**
     * Wires the in-session apply target used by background refreshes.
     */
    fun attachStore(store: ConfigStore) {
        configStore = store
    }

    /** Cancels in-flight/pending refresh work for teardown. */
    fun cancel() {
        cancelled = true
        // Cancelling the scope's context stops every refresh launched in it; later launches in it
        // will not run.
        refreshScope.coroutineContext.cancel()
    }

    /**
     * True when a fetched `candidate` is superseded by the store's current snapshot.
     *
     * When both carry a non-zero config revision, the candidate is superseded when its revision
     * `version` is lower, or when it [ConfigRevision.isBehind] the current revision. Otherwise the
     * elapsed-realtime fetch times are compared.
     */
    private fun isFetchSuperseded(
        store: ConfigStore,
        candidate: Config,
        fetchedAtElapsedRealtimeMs: Long,
    ): Boolean {
        val current = store.current
        val candidateRevision = candidate.configRevision?.takeIf { !it.isZero }
        val currentRevision = current.revision?.takeIf { !it.isZero }
        // Revision ordering is used only when both sides carry a non-zero revision; if either is
        // missing or zero, the elapsed-realtime fetch times decide instead.
        return if (candidateRevision != null && currentRevision != null) {
            // candidate.version < current.version (lower version is superseded)  OR
            // candidate is behind current
            candidateRevision.version < currentRevision.version ||
                    candidateRevision.isBehind(currentRevision)
        } else {
            // Elapsed realtime is used so wall-clock changes cannot reorder fetches; an equal time
            // is not superseded.
            fetchedAtElapsedRealtimeMs < current.fetchedAtElapsedRealtimeMs
        }
    }

    /**
     * Applies a fetched config to the attached store (when in-session apply is enabled), hands it to
     * the cache repository for persistence unless the apply is abandoned, then syncs trusted time.
     */
    private suspend fun applyFetchedConfig(
        fetched: CXResult<Config>,
        source: ApplySource,
        fetchedAtMs: Long,
        fetchedAtElapsedRealtimeMs: Long,
    ) {
        if (cancelled) return
        val requestedConfig = fetched.successOrNull()
        // When in-session apply is disabled, nothing is applied and the superseded check is
        // skipped, so the fetch goes only to the repository.
        val activeStore = configStore?.takeIf { it.inSessionConfigApplyEnabled }
        val applyResult = if (requestedConfig != null && activeStore != null) {
            activeStore.applyCandidate(
                candidate = requestedConfig,
                revision = requestedConfig.configRevision,
                source = source,
                fetchedAtMs = fetchedAtMs,
                fetchedAtElapsedRealtimeMs = fetchedAtElapsedRealtimeMs,
            )
        } else {
            null
        }
        val hasBlankAuctionEndpoint = requestedConfig?.auctionEndpointUrl?.isBlank() == true
        // Abandon when torn down, when the store rejected a config with an auction endpoint,
        // or when the fetch is superseded by the currently applied snapshot.
        val persisted = cacheRepository.applyRefresh(
            appKey, fetched, {
                // The lambda is evaluated by the repository, not here, so `cancelled` is read at
                // persist time and a teardown during the write still abandons it. A rejected
                // candidate with a blank auction endpoint is still handed on for persistence.
                cancelled ||
                        (applyResult is ApplyResult.Rejected && !hasBlankAuctionEndpoint) ||
                        (activeStore != null && requestedConfig != null &&
                                isFetchSuperseded(activeStore, requestedConfig, fetchedAtElapsedRealtimeMs))
            }, fetchedAtMs)
            ?: requestedConfig?.takeIf { !cancelled }
        if (persisted != null) syncTrustedClock(persisted)
    }

    private suspend fun fetchFreshConfig(url: String, forceTestMode: Boolean?): CXResult<Config> =
        configApi.fetchConfig(appKey, configRequestBuilder(sessionId, forceTestMode), url)

    /**
     * Runs a fresh server fetch capped at 26 s; a timeout becomes a network-timeout failure.
     */
    private suspend fun fetchFreshConfigBounded(url: String, forceTestMode: Boolean?): CXResult<Config> =
        try {
            // A timeout is turned into a failure result, so callers see a retryable error instead
            // of a cancellation.
            withTimeout(26000L) {
                fetchFreshConfig(url, forceTestMode)
            }
        } catch (e: TimeoutCancellationException) {
            logger.w("Config fetch exceeded 26000ms; failing fast")
            CloudXErrorCode.NETWORK_TIMEOUT.toFailure(e.message, e)
        }

    /**
     * Runs background refresh attempts, retrying with backoff until one succeeds, fails
     * terminally or the service is cancelled.
     */
    private suspend fun refreshConfigCache() {
        val retryBackoff = RetryBackoff(triggers = retryTriggersFactory(), delayForFailure = retryDelayMs)
        try {
            if (cancelled) return
            var error = refreshConfigCacheOnce()
            // Terminal errors end the loop without retry; every other error waits for the backoff,
            // which may honour a server retry-after delay.
            while (error != null && !isTerminalInitError(error)) {
                logger.w("Config refresh failed; retrying: ${error.formattedMessage}")
                retryBackoff.awaitNextAttempt(retryAfterMs(error))
                // Cancellation during the backoff wait is rechecked here so no further fetch
                // starts after teardown.
                if (cancelled) return
                error = refreshConfigCacheOnce()
            }
        } finally {
            // Stops the retry triggers on every exit path, including an early return on
            // cancellation.
            retryBackoff.stop()
        }
    }

    private suspend fun refreshConfigCacheOnce(): CloudXError? = withIOContext {
        val fetchedAtMs = timeProvider.currentTime()
        val fetchedAtElapsedRealtimeMs = timeProvider.elapsedRealtime()
        val url = resolveInitUrl()
        val forceTestMode = CXDebugConfig.forceTestMode
        val result = fetchFreshConfigBounded(url, forceTestMode)
        // Checked before applying so a cancelled refresh scope never writes a late result into the
        // store or cache.
        coroutineContext.ensureActive()
        applyFetchedConfig(result, ApplySource.BackgroundRefresh, fetchedAtMs, fetchedAtElapsedRealtimeMs)
        // `null` is success: the finished step must stop this retry pipeline.
        result.failureOrNull()
    }

    private fun resolveInitUrl(): String = CXDebugConfig.initServer.url

    private fun syncTrustedClock(config: Config) {
        val serverTimeMs = config.serverTimeMs
        if (serverTimeMs != null) {
            trustedClock.sync(serverTimeMs)
        } else {
            logger.w("TrustedClock not synced: init response missing serverTimeMs")
        }
    }

    /** Init failed: wipes the cache when init came from cache or the error is terminal; a debugger launch keeps it unless the request was rejected. */
    fun handleInitFailure(error: CloudXError?) {
        // A debugger launch keeps the cache for every non-rejection error, including a null error;
        // only a rejection falls through to the normal wipe rules.
        if (debuggerLaunch && (error == null || !isRejection(error))) return
        // A null error wipes only when init came from cache.
        if (resolvedFromCache || (error != null && isTerminalInitError(error))) wipeCache()
    }

    // Init threw: wipe the cache unless this is a debugger launch.
    fun handleThrownInitFailure() {
        if (debuggerLaunch) return
        wipeCache()
    }

    /** Persists an applied snapshot unless the service is torn down or a newer generation is already current. */
    fun persistApplied(snapshot: ConfigSnapshot) {
        cacheRepository.persistApplied(appKey, snapshot) {
            // With no attached store the fallback equals the snapshot's own generation, so only
            // cancellation can abandon the write.
            cancelled || snapshot.generation < (configStore?.current?.generation ?: snapshot.generation)
        }
    }

    suspend fun resolveConfig(): CXResult<Config> {
        val url = resolveInitUrl()
        // A debugger launch forwards its test mode to the fetch.
        val launchTestMode = debuggerTestModeRequest.take()
        // Recorded before any fetch so later failure handling knows this session was a debugger
        // launch; take() consumes the request, so a later resolve does not see it again.
        debuggerLaunch = launchTestMode != null
        val forcedTestMode = launchTestMode != null || CXDebugConfig.forceTestMode == true
        // Cached init: build context from cached config and refresh in the background.
        // Forced test mode always goes live
        val cached = if (forcedTestMode) null else cacheRepository.readCachedConfig(appKey)
        if (cached != null) {
            logger.i("Cached init: building context from cached config; cache refresh scheduled after init")
            // The refresh is only marked here and started later by startBackgroundRefresh, after
            // init.
            pendingRefresh = true
            resolvedFromCache = true
            resolvedConfig = cached
            return cached.toSuccess()
        }
        val fetchedAtMs = timeProvider.currentTime()
        // The debugger launch's test mode wins over the debug flag; with neither set the value
        // passed is null.
        val result = fetchFreshConfigBounded(url, launchTestMode ?: CXDebugConfig.forceTestMode)
        if (result is CXResult.Failure) {
            val error = result.error
            if (error.code == CloudXErrorCode.SDK_DISABLED) {
                logger.w("SDK disabled by server via traffic control (0%). No ads this session.")
            }
            handleInitFailure(error)
            return error.toFailure()
        }
        val config = result.requireSuccess()
        // A live config with a blank auction endpoint is treated as invalid and never cached.
        if (config.auctionEndpointUrl.isBlank()) {
            logger.e("Init config has a blank auctionEndpointURL")
            val error = CloudXErrorCode.NETWORK_INVALID_RESPONSE.toCloudXError(cause = MissingAuctionEndpointException())
            handleInitFailure(error)
            return error.toFailure()
        }
        // Persists the live config unless the service is torn down by then.
        cacheRepository.applyLiveFetch(appKey, config, fetchedAtMs) { cancelled }
        syncTrustedClock(config)
        resolvedConfig = config
        return config.toSuccess()
    }

    /** Starts the background refresh scheduled by a cached init. */
    fun startBackgroundRefresh() {
        if (pendingRefresh && !cancelled) {
            // Cleared before launching so repeated calls start at most one refresh per cached
            // init.
            pendingRefresh = false
            refreshScope.launch {
                refreshConfigCache()
            }
        }
    }

    /** Cancels pending refresh work and wipes the cached config. */
    fun wipeCache() {
        // Cancels refreshes first so an in-flight refresh cannot write the cache back after the
        // wipe.
        cancel()
        cacheRepository.wipe()
    }

    internal companion object {
        /** Creates a service backed by the app's config cache store. */
        fun create(
            appContext: Context,
            appKey: String,
            pluginVersion: String?,
            privacyService: PrivacyService,
            trustedClock: TrustedClock,
            debuggerTestModeRequest: DebuggerTestModeRequest,
        ): ConfigService {
            return ConfigService(
                appContext = appContext,
                appKey = appKey,
                pluginVersion = pluginVersion,
                privacyService = privacyService,
                trustedClock = trustedClock,
                debuggerTestModeRequest = debuggerTestModeRequest,
                cacheRepository = CachedConfigRepository(ConfigCacheStore.instance(appContext)),
            )
        }
    }
}
