/*
 * Fetches the SDK's init configuration over HTTP and routes around a misbehaving system DNS
 * resolver. fetchConfig builds one POST request, then picks one of three paths. With no rescue
 * client it makes a single plain fetch. With the per-boot quarantine active it goes through
 * fetchQuarantined. Otherwise fetchWithHedge races the regular fetch against a probe-gated hedge.
 * Every path ends in executeConfigRequest, which maps HTTP codes and exceptions to CXResult. The
 * quarantine flag is state shared across calls: a cache-bypass success sets it, and a healthy
 * probe or a regular-client success clears it.
 */
package io.cloudx.sdk.internal.config

import android.content.Context

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.httpclient.CXRequestType
import io.cloudx.sdk.internal.httpclient.CloudXHttpClient
import io.cloudx.sdk.internal.httpclient.CloudXResilientDns
import io.cloudx.sdk.internal.httpclient.DnsHealthProbe
import io.cloudx.sdk.internal.httpclient.InitDnsRescue
import io.cloudx.sdk.internal.httpclient.JSON_MEDIA_TYPE
import io.cloudx.sdk.internal.httpclient.ResolverQuarantine
import io.cloudx.sdk.internal.httpclient.ResolverVerdict
import io.cloudx.sdk.internal.httpclient.RetryStrategy
import io.cloudx.sdk.internal.httpclient.executeWithRetry
import io.cloudx.sdk.internal.httpclient.isSuspect
import io.cloudx.sdk.internal.httpclient.markInternal
import io.cloudx.sdk.internal.httpclient.retryAfterOrNull
import io.cloudx.sdk.internal.httpclient.standardCloudXNoContentHandler
import io.cloudx.sdk.internal.httpclient.warrantsHedge
import io.cloudx.sdk.internal.httpclient.withBearerAuth
import io.cloudx.sdk.internal.httpclient.withPayloadVersionV3
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.withIOContext

import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Each fetch uses the regular client and may also use the rescue client, the probe, the quarantine
 * flag and the maintenance scope; the constructor defaults can be replaced through its parameters.
 */
internal class ConfigApi(
    context: Context,
    internal val httpClient: OkHttpClient = CloudXHttpClient.pingingGzipInstance(context),
    /**
     * Builds the cache-bypass rescue client for the regular client; null disables rescue.
     */
    private val rescueClientFactory: (OkHttpClient) -> OkHttpClient? = InitDnsRescue::rescueClientFor,
    internal val probe: DnsHealthProbe = DnsHealthProbe(),
    quarantineOverride: ResolverQuarantine? = null,
    /** Background scope for quarantine self-heal probes; outlives the fetching coroutine. */
    private val maintenanceScope: CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.IO),
) {
    internal val logger: CloudXLogger = CXLogger.forComponent("ConfigApi")
    private val appContext: Context = context.applicationContext

    /** Created on first use unless an override was given. */
    private val quarantine: ResolverQuarantine by lazy {
        // Being lazy, the stored quarantine state is only created once fetchConfig reaches its
        // quarantine check, so the no-rescue path never touches it.
        quarantineOverride ?: ResolverQuarantine.create(appContext)
    }

    /**
     * Base Init URL resolved from the active server configuration. An explicit `url` passed to
     * fetchConfig takes precedence.
     */
    private val baseUrl: String get() = CXDebugConfig.initServer.url

    /**
     * Sends one request with RetryStrategy.None and the given timeout, then turns the status code
     * or the thrown exception into a CXResult; the transport codes it produces are what
     * isTransportFailure tests.
     */
    private suspend fun executeConfigRequest(
        client: OkHttpClient,
        request: Request,
        timeoutMs: Long,
    ): CXResult<Config> {
        // The 204 case goes to the shared no-content handler, so this class does not decide what
        // an empty response means.
        val onNoContent: (Response, String) -> CXResult<Config> = standardCloudXNoContentHandler()
        return withIOContext {
            try {
                client.executeWithRetry(
                    request,
                    RetryStrategy.None,
                    timeoutMs
                ).use { response ->
                    val responseBody = response.body?.string() ?: ""

                    // Branches are tried in order, so 401 and 429 are caught before the 400..499
                    // range; a 404, for example, reaches NETWORK_CLIENT_ERROR.
                    when (response.code) {
                        200 -> {
                            // The parsed config keeps the exact body text in rawJson.
                            return@withIOContext jsonToConfig(responseBody).map { cfg ->
                                cfg.copy(rawJson = responseBody)
                            }
                        }

                        401 -> return@withIOContext CloudXErrorCode.INVALID_APP_KEY.toFailure(
                            "HTTP ${response.code}: $responseBody"
                        )

                        204 -> return@withIOContext onNoContent(response, responseBody)

                        429 -> return@withIOContext CloudXErrorCode.NETWORK_TOO_MANY_REQUESTS.toFailure(
                            cause = response.retryAfterOrNull()
                        )

                        in 400..499 -> return@withIOContext CloudXErrorCode.NETWORK_CLIENT_ERROR.toFailure(
                            "HTTP ${response.code}: $responseBody"
                        )

                        in 500..599 -> return@withIOContext CloudXErrorCode.NETWORK_SERVER_ERROR.toFailure(
                            "HTTP ${response.code}: $responseBody"
                        )

                        else -> return@withIOContext CloudXErrorCode.NETWORK_ERROR.toFailure(
                            "HTTP ${response.code}: $responseBody"
                        )
                    }

                }
            } catch (e: CancellationException) {
                // Keep `Exception` from swallowing cancellation.
                throw e
            } catch (e: InterruptedIOException) {
                // This branch has to stay above the IOException one, because
                // InterruptedIOException is a subclass and would otherwise be reported as
                // NETWORK_ERROR.
                CloudXErrorCode.NETWORK_TIMEOUT.toFailure(e.message, e)
            } catch (e: IOException) {
                CloudXErrorCode.NETWORK_ERROR.toFailure(e.message, e)
            } catch (e: Exception) {
                CloudXErrorCode.INTERNAL_ERROR.toFailure(e.message, e)
            }
        }
    }

    /**
     * Quarantine active: fetch via the rescue client first while the system resolver is probed in
     * the background; a healthy probe lifts the quarantine.
     */
    private suspend fun fetchQuarantined(
        request: Request,
        rescueClient: OkHttpClient,
    ): CXResult<Config> {
        logger.i("Resolver quarantined for this boot; fetching config via cache-bypass DNS")
        // The probe runs in maintenanceScope, so the fetch below never waits for it, and a
        // cancelled fetch does not stop it from clearing the quarantine.
        maintenanceScope.launch {
            if (probe.probe(request.url.host) == ResolverVerdict.HEALTHY) {
                logger.i("System resolver healed; lifting resolver quarantine")
                quarantine.clear()
            }
        }
        // Any HTTP answer or a non-transport failure from the rescue client is returned as it is;
        // only timeouts and IO errors move on to the regular client.
        val rescued = executeConfigRequest(rescueClient, request, 15_000L)
        if (!isTransportFailure(rescued)) return rescued
        // The rescue hit a transport failure: fall back to the regular client. Its success shows
        // the resolver works again and lifts the quarantine.
        val systemFallback = executeConfigRequest(httpClient, request, 8_000L)
        // A failed fallback leaves the quarantine active and returns that failure.
        if (systemFallback is CXResult.Success) {
            logger.i("Regular client succeeded while quarantined; lifting resolver quarantine")
            quarantine.clear()
        }
        return systemFallback
    }

    /**
     * Runs the regular fetch and a probe-gated cache-bypass hedge concurrently; the first success
     * wins. The probe alone never quarantines the resolver, only a rescue success does.
     */
    private suspend fun fetchWithHedge(
        request: Request,
        rescueClient: OkHttpClient,
    ): CXResult<Config> = coroutineScope {
        // This is written only by the hedge coroutine after its probe returns, and read only after
        // both deferreds have completed, so the read sees the verdict or null.
        var probeVerdict: ResolverVerdict? = null
        // The regular fetch gets 15 s, while the hedge and the later retry get 8 s each.
        val primary = async { executeConfigRequest(httpClient, request, 15_000L) }
        val hedge = async {
            val verdict = probe.probe(request.url.host)
            probeVerdict = verdict
            // A null result means no hedge request was sent, and later steps use this to tell "not
            // tried" apart from "tried and failed".
            if (!verdict.warrantsHedge) return@async null
            logger.w("Resolver suspicion ($verdict); hedging init with cache-bypass DNS")
            executeConfigRequest(rescueClient, request, 8_000L)
        }

        // Take the results in completion order until one settles the race.
        val pending = mutableListOf(primary, hedge)
        while (pending.isNotEmpty()) {
            // Suspends until any pending deferred finishes and returns that deferred, so results
            // are handled in the order they complete, not the order they were launched.
            val done = select<Deferred<CXResult<Config>?>> {
                pending.forEach { deferred -> deferred.onJoin { deferred } }
            }
            // Removing the finished deferred keeps the next select from returning it again at
            // once.
            pending.remove(done)
            val result = done.await()
            // The first success cancels the other request, and only a winning hedge quarantines
            // the resolver.
            if (result is CXResult.Success) {
                pending.forEach { it.cancel() }
                if (done === hedge) {
                    logger.w("Cache-bypass hedge won the init race; quarantining the system resolver for this boot")
                    quarantine.activate()
                }
                return@coroutineScope result
            }
            // A non-transport failure of the regular fetch (e.g. a rejected app key) is final.
            if (done === primary && result is CXResult.Failure && !isTransportFailure(result)) {
                pending.forEach { it.cancel() }
                return@coroutineScope result
            }
        }

        // The loop exits only once both deferreds have finished without success, so neither await
        // suspends here.
        val primaryFailureCandidate = primary.await()
        val rescueResult = hedge.await()
        // The hedge already tried cache-bypass DNS, or the regular failure is not a transport one.
        if (rescueResult != null || !isTransportFailure(primaryFailureCandidate)) {
            return@coroutineScope primaryFailureCandidate
        }
        // When the probe saw SUSPECT_SINKHOLE and sinkhole rescue is enabled, the regular failure
        // is returned without a cache-bypass retry.
        if (probeVerdict == ResolverVerdict.SUSPECT_SINKHOLE && CloudXResilientDns.sinkholeRescueEnabled()) {
            return@coroutineScope primaryFailureCandidate
        }
        // The cast holds because isTransportFailure returned true above, which only happens for a
        // Failure.
        val code = (primaryFailureCandidate as CXResult.Failure).error.code
        logger.w("Init config fetch failed ($code); retrying once with cache-bypass DNS")
        // Example: the probe finds nothing worth hedging (hedge returns null), and the regular
        // fetch times out after 15 s with NETWORK_TIMEOUT; this retry then runs with an 8 s limit.
        val retry = executeConfigRequest(rescueClient, request, 8_000L)
        // Quarantine only when the rescue succeeded against a resolver the probe suspects.
        if (retry is CXResult.Success) {
            val verdict = probeVerdict
            if (verdict != null && verdict.isSuspect) {
                logger.w("Cache-bypass rescue succeeded after $verdict; quarantining the system resolver for this boot")
                quarantine.activate()
            } else {
                logger.i("Cache-bypass rescue succeeded without resolver suspicion ($verdict); not quarantining")
            }
        }
        // A failed retry is returned as it is, so the caller sees the rescue failure, not the
        // first one.
        retry
    }

    /**
     * True for a timeout or network-error failure whose cause is an IOException.
     */
    private fun isTransportFailure(result: CXResult<Config>): Boolean {
        // A Success, or an error without an IOException cause, counts as a non-transport failure;
        // for example NETWORK_ERROR whose cause is a Retry-After value is not counted.
        val error = (result as? CXResult.Failure)?.error ?: return false
        return (error.code == CloudXErrorCode.NETWORK_TIMEOUT ||
                error.code == CloudXErrorCode.NETWORK_ERROR) && error.cause is IOException
    }

    /**
     * url defaults to the debug-configured init server, and an explicit value replaces it.
     */
    suspend fun fetchConfig(
        appKey: String, configRequest: ConfigRequest, url: String = baseUrl
    ): CXResult<Config> {
        // The request carries the app key as a bearer token and is tagged CONFIG, so client-side
        // code that reads the tag can recognise it.
        val request = Request.Builder().url(url)
            .withPayloadVersionV3()
            .withBearerAuth(appKey)
            .markInternal()
            .tag(CXRequestType::class.java, CXRequestType.CONFIG)
            .post(
                configRequest.toJson().toRequestBody(JSON_MEDIA_TYPE)
            ).build()

        // A null from the factory turns off the probe, hedge and quarantine entirely, leaving one
        // regular fetch.
        val rescueClient = rescueClientFactory(httpClient)
            ?: return executeConfigRequest(httpClient, request, 15_000L)

        // The quarantine is read once per call, so a probe that clears it in the background only
        // affects later fetches.
        return if (quarantine.isActive()) fetchQuarantined(request, rescueClient)
        else fetchWithHedge(request, rescueClient)
    }
}
