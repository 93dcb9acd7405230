/*
 * Reflectively fetches a mediator's singleton instance by class name and reduces every outcome to
 * the instance or null. loadInstance separates an absent class, returned as null, from a class
 * that exists but cannot be linked, lacks INSTANCE or throws, each returned as a Failure with a
 * reason. load logs the absent case at debug level and failures as errors, and reports failures as
 * discovery telemetry only when a tracker is passed.
 */
package io.cloudx.sdk.internal.mediator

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
 * Loads an optional mediator singleton class through its Kotlin `INSTANCE`
 * field without importing the mediator SDK.
 */
internal object MediatorObjectLoader {
    private fun loadInstance(className: String): CXResult<Any>? = try {
        // "INSTANCE" is the Kotlin convention for `object` singletons.
        val instance = Class.forName(className).getField("INSTANCE").get(null)
        // A null INSTANCE value counts as a failure, not as absence.
        instance?.toSuccess()
            ?: CloudXErrorCode.MEDIATOR_INTERNAL_ERROR.toFailure("null INSTANCE")
    } catch (exception: ClassNotFoundException) {
        // An absent class is the ordinary not-present case, so it returns null and is only logged
        // at debug level.
        null
    } catch (exception: LinkageError) {
        CloudXErrorCode.MEDIATOR_INTERNAL_ERROR.toFailure("link failure", exception)
    } catch (exception: NoSuchFieldException) {
        CloudXErrorCode.MEDIATOR_INTERNAL_ERROR.toFailure("missing INSTANCE field", exception)
    } catch (exception: Exception) {
        // Class initializers and INSTANCE getters are mediator-controlled code.
        CloudXErrorCode.MEDIATOR_INTERNAL_ERROR.toFailure("unexpected failure", exception)
    }

    fun load(
        className: String,
        logger: CloudXLogger,
        tracker: MetricsTelemetryTracker? = null
    ): Any? = when (val result = loadInstance(className)) {
        null -> {
            logger.d("Mediator object not found: $className")
            null
        }

        is CXResult.Success -> result.value

        is CXResult.Failure -> result.error.let { error ->
            logger.e("Mediator object ${error.message}: $className", error.cause)
            // The tracker defaults to null, so callers that omit it log the failure but send no
            // telemetry.
            tracker?.track(
                TelemetryMetric.MediatorDiscoveryFailure(
                    className = className,
                    error = TelemetryError(
                        errorCode = error.code.code,
                        errorMessage = error.message,
                        errorCause = error.cause.formatCauseChain()
                    )
                )
            )
            null
        }
    }
}
