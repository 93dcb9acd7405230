package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.CXSdkConfiguration
import io.cloudx.sdk.internal.CXSdkContext

/**
 * Represents the initialization state of the CloudX SDK.
 */
internal sealed class InitializationState {

    /** The SDK has not been initialized. */
    data object Uninitialized : InitializationState()

    /** The SDK is in the process of initializing. */
    data object Initializing : InitializationState()

    /**
     * The SDK has been successfully initialized.
     *
     * @property sdkContext The initialized SDK context.
     */
    data class Initialized(val sdkContext: CXSdkContext) : InitializationState() {
        /** View of the SDK configuration. */
        val configuration = CXSdkConfiguration(sdkContext.config)
    }
}
