package io.cloudx.sdk.internal.ads

/**
 * Loads the prepared [AdWrapper] with its default arguments and returns the result of that load.
 */
internal object CXAdLoaderLoadResult {
    /**
     * Returns whatever the wrapper's load returns, unchanged.
     */
    suspend operator fun invoke(wrapper: AdWrapper) = wrapper.load()
}
