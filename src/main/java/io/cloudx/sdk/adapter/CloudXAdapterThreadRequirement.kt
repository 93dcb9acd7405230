package io.cloudx.sdk.adapter

/** The thread an adapter call must run on. */
enum class CloudXAdapterThreadRequirement {
    /**
     * The Android main thread, which is the default in every adapter base class here.
     */
    MAIN,
    BACKGROUND,
}
