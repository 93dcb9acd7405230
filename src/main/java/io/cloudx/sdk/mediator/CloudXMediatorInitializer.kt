package io.cloudx.sdk.mediator

import android.os.Bundle
import io.cloudx.sdk.CloudXError

/**
 * A mediator's entry point for starting its SDK. The SDK calls [initialize] once, on the thread
 * [initThreadRequirement] names; the mediator answers through the params' listener.
 */
abstract class CloudXMediatorInitializer {
    /**
     * MAIN unless a mediator overrides it, so the SDK calls initialize on the main thread by
     * default.
     */
    open val initThreadRequirement: CloudXMediatorThreadRequirement = CloudXMediatorThreadRequirement.MAIN

    abstract fun initialize(params: CloudXMediatorInitParams)
}

/** What [CloudXMediatorInitializer.initialize] gets. */
interface CloudXMediatorInitParams : CloudXMediatorParams {
    val testMode: Boolean
    val listener: CloudXMediatorInitListener
}

/** The outcome of a mediator's initialization. */
interface CloudXMediatorInitListener {
    fun onInitialized(extras: Bundle)
    /**
     * Extras come with a failure as well as a success, so the caller gets them on either outcome.
     */
    fun onInitializationFailed(error: CloudXError, extras: Bundle)
}
