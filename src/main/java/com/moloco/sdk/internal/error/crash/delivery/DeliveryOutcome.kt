package com.moloco.sdk.internal.error.crash.delivery

/**
 * Outcome type for crash report delivery.
 */
sealed interface DeliveryOutcome {
    object Success : DeliveryOutcome

    /**
     * A null notBeforeMs means retry with no earliest time.
     */
    class Retry(val notBeforeMs: Long?) : DeliveryOutcome

    /**
     * The reason is only logged by the worker.
     */
    class Dropped(val reason: String) : DeliveryOutcome {
        companion object
    }
}
