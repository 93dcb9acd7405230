package io.cloudx.sdk

/** Receives the outcome of [CloudX.initialize], on the main thread. */
interface CloudXInitializationListener {
    fun onInitialized(configuration: CloudXSdkConfiguration)
    /**
     * Called instead of onInitialized, also on the main thread.
     */
    fun onInitializationFailed(error: CloudXError)
}
