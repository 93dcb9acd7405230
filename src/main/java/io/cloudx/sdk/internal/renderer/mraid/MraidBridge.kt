/*
 * Receives JSON messages posted by the ad's MRAID JavaScript, checks them, and turns supported
 * actions into calls on MraidBridgeHandler. postMessage checks size, parsing and action on the
 * calling thread; it rejects bad messages with a log and a telemetry event. Unknown actions are
 * acknowledged without being dispatched, while supported ones are posted to mainHandler for
 * dispatchAction. After open, close, unload, orientation and unknown actions,
 * `mraid._internal.nativeCallComplete()` is evaluated in the web view; unsupportedFeature and
 * contentError get no such acknowledgement. The web view is fetched through webViewProvider each
 * time it is needed.
 */
package io.cloudx.sdk.internal.renderer.mraid

import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import org.json.JSONObject

internal class MraidBridge(
    private val handler: MraidBridgeHandler,
    private val webViewProvider: () -> WebView,
    private val mainHandler: Handler = Handler(Looper.getMainLooper()),
    private val rendererTelemetry: RendererTelemetry,
) {

    companion object {
        const val NAME = "CloudXMRAIDBridge"
        const val FEATURE_USE_CUSTOM_CLOSE = "useCustomClose"

        /**
         * Pre-JSON size cap. Checked via [String.length] before [org.json.JSONObject] parsing
         * so an oversized message is never parsed.
         */
        internal const val MAX_BRIDGE_MESSAGE_LENGTH: Int = 1_048_576

        /** Feature name reported when rejecting `mraid.expand`. */
        const val FEATURE_EXPAND: String = "expand"

        /** Feature name reported when rejecting `mraid.resize`. */
        const val FEATURE_RESIZE: String = "resize"

        private const val ACTION_OPEN = "open"
        private const val ACTION_CLOSE = "close"
        private const val ACTION_UNLOAD = "unload"
        private const val ACTION_CONTENT_ERROR = "contentError"
        private const val ACTION_SET_ORIENTATION_PROPERTIES = "setOrientationProperties"
        private const val ACTION_UNSUPPORTED_FEATURE = "unsupportedFeature"
        /**
         * Must match the branches of dispatchAction exactly: an action in this set with no branch
         * there reaches its error() call on the main thread.
         */
        private val SUPPORTED_ACTIONS = setOf(
            ACTION_OPEN,
            ACTION_CLOSE,
            ACTION_UNLOAD,
            ACTION_CONTENT_ERROR,
            ACTION_SET_ORIENTATION_PROPERTIES,
            ACTION_UNSUPPORTED_FEATURE,
        )
        /**
         * Values are matched after lowercasing, so "Portrait" becomes "portrait", while an
         * unlisted value such as "upside" falls back to "none".
         */
        private val VALID_FORCE_ORIENTATIONS = setOf("portrait", "landscape", "none")
        private const val DEFAULT_FORCE_ORIENTATION = "none"
    }

    private val logger = CXLogger.forComponent("MraidBridge")

    /**
     * Receives a JSON bridge message from CloudX MRAID JS: `{"action": "<name>", ...}`.
     */
    fun postMessage(jsonString: String) {
        // Reject oversized messages before parsing them.
        if (jsonString.length > MAX_BRIDGE_MESSAGE_LENGTH) {
            logger.w("MRAID bridge message exceeds $MAX_BRIDGE_MESSAGE_LENGTH-char limit (${jsonString.length} chars)")
            rendererTelemetry.track("method_renderer_bridge_rejected")
            return
        }

        // Any exception from parsing counts as a rejection; only the message length is logged,
        // never its content.
        val json = try {
            JSONObject(jsonString)
        } catch (e: Exception) {
            logger.e("Failed to parse MRAID bridge message (${jsonString.length} chars)", e)
            rendererTelemetry.track("method_renderer_bridge_rejected")
            return
        }

        // A missing or non-string action, e.g. {"action": 5}, yields an empty string and is
        // rejected as blank.
        val action = optionalString(json, "action")
        if (action.isBlank()) {
            logger.e("MRAID bridge message missing action")
            rendererTelemetry.track("method_renderer_bridge_rejected")
            return
        }

        // Unknown actions still get nativeCallComplete, so the script side is answered even though
        // nothing is dispatched.
        if (action !in SUPPORTED_ACTIONS) {
            logger.d("Draining unhandled MRAID action (${action.length} chars)")
            signalNativeCallComplete()
            return
        }

        logger.d("MRAID bridge action received: $action")
        // All handler calls happen on the main looper, whatever thread delivered the message.
        mainHandler.post {
            dispatchAction(action, json)
        }
    }

    private fun dispatchAction(action: String, body: JSONObject) {
        when (action) {
            ACTION_OPEN -> {
                // A non-string url, such as a number, is treated as missing; completion is
                // signalled whether or not onOpen ran.
                val url = body.opt("url") as? String
                if (url.isNullOrBlank()) {
                    logger.w("Ignoring mraid.open with missing non-empty string url")
                } else {
                    handler.onOpen(url)
                }
                signalNativeCallComplete()
            }

            ACTION_CLOSE -> {
                handler.onClose()
                signalNativeCallComplete()
            }

            ACTION_UNLOAD -> {
                handler.onUnload()
                signalNativeCallComplete()
            }

            ACTION_SET_ORIENTATION_PROPERTIES -> {
                // Only a real JSON boolean is used; a missing value or the string "false" both
                // give true.
                val allowOrientationChange = body.opt("allowOrientationChange") as? Boolean ?: true
                val forceOrientation = (body.opt("forceOrientation") as? String)
                    ?.lowercase()
                    ?.takeIf { it in VALID_FORCE_ORIENTATIONS }
                    ?: DEFAULT_FORCE_ORIENTATION
                handler.onSetOrientationProperties(allowOrientationChange, forceOrientation)
                signalNativeCallComplete()
            }

            // Blank or missing feature names are dropped silently, and no completion is signalled
            // for this action.
            ACTION_UNSUPPORTED_FEATURE -> {
                val feature = optionalString(body, "feature")
                if (feature.isNotBlank()) {
                    handler.onUnsupportedFeature(feature)
                }
            }

            ACTION_CONTENT_ERROR -> {
                // Each missing or blank field takes its default, but any non-string field drops
                // the whole message: {"mediaType":"video","src":42} never reaches onContentError.
                val mediaType = optionalStringOrNull(body, "mediaType", "unknown") ?: return
                val src = optionalStringOrNull(body, "src", "(unknown)") ?: return
                val error = optionalStringOrNull(body, "error", "Failed to load") ?: return
                handler.onContentError(mediaType, src, error)
            }

            else -> error("Unsupported action reached dispatcher: $action")
        }
    }

    /** The string under [key]; a missing or non-string value gives an empty string. */
    private fun optionalString(body: JSONObject, key: String): String = (body.opt(key) as? String).orEmpty()

    /**
     * Returns the default when the key is absent or the value is blank, and returns null for any
     * non-string value. An explicit JSON null comes back from opt as JSONObject.NULL, not as null,
     * so it also gives null and a warning.
     */
    private fun optionalStringOrNull(body: JSONObject, key: String, defaultValue: String): String? {
        val value = body.opt(key) ?: return defaultValue
        return when (value) {
            is String -> value.ifBlank { defaultValue }
            else -> null.also {
                logger.w("Ignoring mraid.contentError with non-string $key")
            }
        }
    }

    /**
     * Always posted rather than run inline, so when it is called from dispatchAction it runs only
     * after the current handler call has returned.
     */
    private fun signalNativeCallComplete() {
        mainHandler.post {
            webViewProvider().evaluateJavascript("mraid._internal.nativeCallComplete()", null)
        }
    }
}
