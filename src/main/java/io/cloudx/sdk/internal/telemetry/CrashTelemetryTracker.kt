package io.cloudx.sdk.internal.telemetry

import android.content.Context
import android.content.SharedPreferences
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.time.TrustedClock
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.wire.v2.SDKBlock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Owns the endpoint and config telemetry payload needed to deliver crash telemetry.
 * A crash is cached synchronously so it survives the process dying, and is sent
 * on the next launch.
 */
internal class CrashTelemetryTracker(
    private val sdkBlock: SDKBlock,
    configPayload: String,
    endpointUrl: String?,
    private val api: CrashTelemetryApi,
    private val prefs: SharedPreferences,
    private val trustedClock: TrustedClock,
    private val scope: CoroutineScope =
        ThreadUtils.createIOScope("CrashTelemetryTracker")
) {

    /** Config telemetry payload; attached to cached crashes when non-empty. */
    @Volatile
    private var configPayload: String = configPayload

    /** Crash telemetry endpoint; pending crashes are not sent while it is null. */
    @Volatile
    private var endpointUrl: String? = endpointUrl

    private val logger = CXLogger.forComponent("CrashTelemetryTracker")

    /**
     * Buffers a crash for delivery on the next launch. Persisted via
     * SharedPreferences.commit() so the write is synchronous.
     */
    fun cacheCrash(message: String, stackTrace: String) {
        val payload = JSONObject().apply {
            // The timestamp comes from the trusted clock, not the device clock.
            put("header", newTelemetryHeader(clientTrustedTimestamp = trustedClock.now()))
            put("sdk", sdkBlock.toJson())
            // An empty config payload is left out of the JSON entirely rather than sent as an
            // empty string.
            if (configPayload.isNotEmpty()) {
                put("configTelemetryPayload", configPayload)
            }
            put("message", message)
            put("stackTrace", stackTrace)
        }
        // commit() writes synchronously, unlike apply(), so the crash is on disk before the
        // process dies. Only one crash is kept: a newer one overwrites any unsent one.
        prefs.edit().putString(KEY_PENDING_CRASH, payload.toString()).commit()
        logger.d("Crash cached for next launch: $message")
    }

    /**
     * Removes the cached crash (if any) and posts it on the background scope.
     */
    fun sendPendingCrash() {
        // With no endpoint the cached crash stays in storage untouched and can be sent after
        // updateEndpoint supplies one.
        val endpoint = endpointUrl ?: return
        val pending = prefs.getString(KEY_PENDING_CRASH, null) ?: return
        // The cached crash is removed before the send is attempted, so a failed or interrupted
        // send loses it rather than resending it on a later launch.
        prefs.edit().remove(KEY_PENDING_CRASH).apply()
        logger.d("Found pending crash, sending telemetry")
        scope.launch {
            // A cached string that no longer parses as JSON is dropped; it was already removed, so
            // it is never retried.
            val payload = runCatching { JSONObject(pending) }.getOrNull()
            if (payload == null) {
                logger.w("Discarding corrupt pending crash payload")
                return@launch
            }
            val result = api.post(endpoint, payload)
            if (result is CXResult.Success) {
                logger.d("Crash telemetry sent successfully")
            }
            if (result is CXResult.Failure) {
                // Not re-buffered; the cached crash was already removed.
                logger.w("Crash telemetry send failed: ${result.error.formattedMessage}")
            }
        }
    }

    /**
     * The field is volatile, so a new endpoint is visible to the next sendPendingCrash on any
     * thread.
     */
    fun updateEndpoint(endpointUrl: String?) {
        this.endpointUrl = endpointUrl
    }

    fun updatePayload(configPayload: String) {
        this.configPayload = configPayload
    }

    companion object {
        private const val PREFS_NAME = "cloudx_crash_telemetry_store"
        private const val KEY_PENDING_CRASH = "pending_crash"

        fun create(
            context: Context,
            sdkBlock: SDKBlock,
            configPayload: String,
            endpointUrl: String?,
            api: CrashTelemetryApi,
            trustedClock: TrustedClock
        ): CrashTelemetryTracker {
            // MODE_PRIVATE keeps the stored crash readable only by this app.
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            return CrashTelemetryTracker(sdkBlock, configPayload, endpointUrl, api, prefs, trustedClock)
        }
    }
}
