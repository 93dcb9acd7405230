@file:JvmName("TelemetryErrorKt")

package io.cloudx.sdk.internal.telemetry

import android.os.Bundle
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.internal.CXError
import io.cloudx.sdk.internal.wireErrorCode

/** Bundle extras key consumed by [withWireErrorCodeFrom]. */
const val EXTRA_ASSET_DOWNLOAD_FAILURE = "cloudx_asset_download_failure"

/** Wire `errorCode` used when an error signals an asset-download failure. */
const val CLOUDX_WIRE_CODE_ASSET_DOWNLOAD_ERROR = 625

/**
 * A wire code set by withWireErrorCodeFrom, such as 625 for asset-download failure, takes
 * precedence over the error's own code.
 */
fun CloudXError.toTelemetryError(): TelemetryError = TelemetryError(
    errorCode = wireErrorCode ?: code.code,
    errorMessage = message,
    errorCause = cause.formatCauseChain(),
)

/** Returns `this` with the wire error code set from [extraInfo]. Only [CXError] instances opt in. */
fun CloudXError.withWireErrorCodeFrom(extraInfo: Bundle?): CloudXError {
    // A null Bundle or a missing or false flag returns this unchanged; only an explicit true
    // switches the code.
    if (extraInfo?.getBoolean(EXTRA_ASSET_DOWNLOAD_FAILURE) != true) return this
    return when (this) {
        is CXError ->
            copy(wireErrorCode = CLOUDX_WIRE_CODE_ASSET_DOWNLOAD_ERROR)
        else -> this
    }
}
