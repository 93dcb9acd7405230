package io.cloudx.sdk.internal.config

import io.cloudx.sdk.internal.bid.AuctionConfigSignalSink
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The [AuctionConfigSignalSink] that receives raw auction response bodies. It extracts the
 * config envelope via [parseConfigEnvelope] and hands a `Present` [EnvelopeParse.Present] to
 * [ConfigStore.applyCandidate] with [ApplySource.AuctionEnvelope].
 *
 * Delivery is gated by [enabled], which by default reads
 * [ConfigStore.inSessionConfigApplyEnabled]. A `Malformed` envelope is ignored and reported
 * via [reportMalformed]; a `Present` envelope whose config JSON does not parse is ignored
 * and reported the same way.
 *
 * [onAuctionResponse] is the synchronous entry point; it hands off to [handle] on [scope].
 */
internal class AuctionConfigSignalHandler(
    private val store: ConfigStore,
    /** Reports an ignored malformed signal (reason, optional cause); caller logs. */
    private val reportMalformed: (reason: String, cause: String?) -> Unit,
    /** Gate checked before a response is handed off at all. */
    private val enabled: () -> Boolean = { store.inSessionConfigApplyEnabled },
    private val scope: CoroutineScope = ThreadUtils.createIOScope("AuctionConfigSignal"),
) : AuctionConfigSignalSink {

    /** Cancel in-flight handoffs on shutdown. */
    fun cancel() = scope.cancel()

    private suspend fun applyEnvelope(envelope: EnvelopeParse.Present) {
        when (val parsed = jsonToConfig(envelope.configJson)) {
            is CXResult.Success -> {
                // The raw envelope JSON is kept on the candidate so a later persist can write
                // exactly what was received rather than re-serialising the parsed config.
                val candidate = parsed.value.copy(rawJson = envelope.configJson)
                store.applyCandidate(
                    candidate = candidate,
                    revision = envelope.revision,
                    source = ApplySource.AuctionEnvelope,
                )
            }

            is CXResult.Failure -> reportMalformed(
                "Config envelope ignored: resolved_config_unparseable",
                parsed.error.message,
            )
        }
    }

    /**
     * Handle one raw auction [body]: extract the envelope and hand a `Present` one to
     * [ConfigStore.applyCandidate]. A malformed envelope is ignored and reported via
     * [reportMalformed]; an absent one is ignored silently.
     */
    internal suspend fun handle(body: String) {
        // An empty body cannot carry an envelope, so it skips parsing and produces no malformed
        // report.
        if (body.isEmpty()) return
        when (val parse = parseConfigEnvelope(body)) {
            is EnvelopeParse.Present -> applyEnvelope(parse)
            is EnvelopeParse.Malformed -> reportMalformed("Config envelope ignored: ${parse.reason}", null)
            // An absent envelope is the normal case for most responses, so it is not reported.
            EnvelopeParse.Absent -> Unit
        }
    }

    /** Raw sync entry called with the auction response body; hands off to the scope. */
    override fun onAuctionResponse(body: String) {
        // The gate is read on the caller's thread at delivery time, so a response that arrives
        // while in-session apply is disabled is dropped and never parsed.
        if (!enabled()) return
        // Parsing and applying run on the scope, so the auction response path never waits on
        // config work; cancelling the scope drops pending handoffs.
        scope.launch { handle(body) }
    }
}
