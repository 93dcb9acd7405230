package io.cloudx.sdk.internal.remotelog

import io.cloudx.sdk.internal.CXLogHandler
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.telemetry.RemoteLogTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryLogsConfig

/**
 * Side-effect wiring for the remote-logs feature: reads the latest config
 * snapshot, compares against the previous one, and (re-)attaches/detaches
 * the SDK-internal [RemoteLogHandler] + [RemoteLogTelemetryTracker] pair
 * on [CXLogger].
 *
 * "Activation inputs" are the three config fields that trigger a
 * handler/tracker rebuild: the remote log config, the SDK log endpoint URL
 * and the telemetry logs config. Any other change only refreshes the
 * tracker's config payload.
 */
internal class RemoteLogWiring(
    private val trackerFactory: (endpointUrl: String, configPayload: String, logsConfig: TelemetryLogsConfig) -> RemoteLogTelemetryTracker,
    private val addHandler: (CXLogHandler) -> Unit = CXLogger::addHandler,
    private val removeHandler: (CXLogHandler) -> Unit = CXLogger::removeHandler,
) {
    private var handler: RemoteLogHandler? = null
    private var tracker: RemoteLogTelemetryTracker? = null
    // Last-attached activation inputs. Null when the handler is not
    // currently attached (disabled or incomplete config).
    private var inputs: Inputs? = null
    // Once set, every [sync] no-ops, so no handler is registered again
    // after [stop].
    private var stopped = false

    /**
     * Reconcile the live handler/tracker against [config]. Idempotent: when
     * the activation inputs are unchanged it just refreshes the tracker's
     * `configPayload` and returns; when they differ it tears down whatever
     * was attached and either rebuilds or stays detached depending on
     * whether the new inputs are complete.
     */
    @Synchronized
    fun sync(config: Config) {
        if (stopped) return

        val remoteLogConfig = config.remoteLogConfig
        val endpointUrl = config.sdkLogEndpointUrl
        val newInputs = if (remoteLogConfig != null && endpointUrl != null) {
            Inputs(remoteLogConfig, endpointUrl, config.telemetryLogsConfig)
        } else {
            null
        }

        // Inputs is a data class, so this compares field by field; two null inputs (still
        // disabled) also match and only refresh a tracker that is already null.
        if (newInputs == inputs) {
            // Activation inputs unchanged — refresh the tracker's payload,
            // but don't rebuild the handler.
            tracker?.updatePayload(config.configPayload)
            return
        }

        // The old handler is detached before any rebuild, so two handlers never forward the same
        // entry at once.
        handler?.let(removeHandler)
        handler = null
        tracker = null
        inputs = newInputs

        // With incomplete config, inputs stays null, so the next sync with the same incomplete
        // config returns early above.
        if (newInputs == null) return

        val newTracker = trackerFactory(
            newInputs.endpointUrl,
            config.configPayload,
            newInputs.logsConfig,
        )
        val newHandler = RemoteLogHandler(
            config = newInputs.remoteLogConfig,
            remoteLogTracker = newTracker,
        )
        // Fields are set before addHandler, so a sync racing on the same lock sees a consistent
        // handler and tracker pair.
        tracker = newTracker
        handler = newHandler
        addHandler(newHandler)
    }

    /**
     * Permanently detaches the handler (if attached) and blocks future
     * [sync] calls. Safe to call when nothing was ever attached.
     */
    @Synchronized
    fun stop() {
        if (stopped) return
        stopped = true
        // The handler's own onRemoved stops its tracker; this class only drops its references.
        handler?.let(removeHandler)
        handler = null
        tracker = null
        inputs = null
    }

    private data class Inputs(
        val remoteLogConfig: RemoteLogConfig,
        val endpointUrl: String,
        val logsConfig: TelemetryLogsConfig,
    )
}
