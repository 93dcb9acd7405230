package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryError
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.formatCauseChain
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess

/**
 * Single runtime discovery seam used by every adapter wiring path. Resolves a class by name,
 * reads its `INSTANCE` field, and returns the singleton object — or null if not bundled. The
 * reflective load lets the core SDK reach an optional adapter at runtime without a
 * compile-time dependency on it.
 *
 * A missing class is logged at debug level as `"Adapter object not found: <className>"`. Every
 * other failure mode (`LinkageError`, `NoSuchFieldException`, field returns null, anything else)
 * is logged as an error under a uniform `"Adapter object <reason>: <className>"` string.
 *
 * When a [MetricsTelemetryTracker] is supplied, those failure modes are also emitted as
 * [TelemetryMetric.AdapterDiscoveryFailure]; a missing class is not.
 */
internal object AdapterObjectLoader {

    /**
     * A null return means "not bundled" and is kept apart from Failure so that callers log it at
     * debug level and never report it to telemetry.
     */
    private fun loadInstance(className: String): CXResult<Any>? = try {
        // Kotlin `object` declarations expose their singleton through a static INSTANCE field, so
        // get(null) reads it without a receiver.
        val instance = Class.forName(className).getField("INSTANCE").get(null)
        (instance?.toSuccess() ?: CloudXErrorCode.INTERNAL_ERROR.toFailure("null INSTANCE"))
    } catch (e: LinkageError) {
        // LinkageError is an Error, not an Exception, so it needs its own catch; the final
        // Exception catch would not see it.
        CloudXErrorCode.INTERNAL_ERROR.toFailure("link failure", e)
    } catch (_: ClassNotFoundException) {
        null
    } catch (e: NoSuchFieldException) {
        CloudXErrorCode.INTERNAL_ERROR.toFailure("missing INSTANCE field", e)
    } catch (e: Exception) {
        // Catches reflection failures such as IllegalAccessException or an initializer exception
        // wrapped by the runtime.
        CloudXErrorCode.INTERNAL_ERROR.toFailure("unexpected failure", e)
    }

    fun load(
        className: String,
        logger: CloudXLogger,
        tracker: MetricsTelemetryTracker? = null,
    ): Any? = when (val result = loadInstance(className)) {
        // Expected when an adapter is not bundled, so it is logged at debug level only and not
        // tracked.
        null -> null.also { logger.d("Adapter object not found: $className") }
        is CXResult.Success -> result.value
        is CXResult.Failure -> {
            // The failure message doubles as the reason in the log text, e.g. "Adapter object
            // missing INSTANCE field: <className>".
            logger.e("Adapter object ${result.error.message}: $className", result.error.cause)
            if (tracker != null) {
                val error = result.error
                tracker.track(
                    TelemetryMetric.AdapterDiscoveryFailure(
                        className = className,
                        error = TelemetryError(
                            errorCode = CloudXErrorCode.INTERNAL_ERROR.code,
                            errorMessage = error.message,
                            errorCause = error.cause.formatCauseChain(),
                        ),
                    ),
                )
            }
            // All failures collapse to null, so callers cannot tell a broken adapter from a
            // missing one except through the log and telemetry.
            null
        }
    }
}
