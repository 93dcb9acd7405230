package io.cloudx.sdk.internal.renderer

/** Shared payload preflight limit for creative ADM. */
internal const val MAX_ADM_SIZE_BYTES = 8 * 1024 * 1024

/**
 * Records shared pre-render ADM rejection telemetry.
 *
 * @return true when the payload is empty or larger than [MAX_ADM_SIZE_BYTES] and should be rejected.
 */
internal fun RendererTelemetry.trackAdmSizeRejection(admBytes: Int): Boolean =
    when {
        // Zero is checked first, so an empty payload is always reported as empty_adm and never as
        // a size problem.
        admBytes == 0 -> {
            track("renderer_load_failed", "empty_adm")
            true
        }

        // The limit itself passes; only sizes strictly above 8 * 1024 * 1024 = 8388608 bytes are
        // rejected.
        admBytes > MAX_ADM_SIZE_BYTES -> {
            track("renderer_load_failed", "size_limit_exceeded")
            true
        }

        else -> false
    }
