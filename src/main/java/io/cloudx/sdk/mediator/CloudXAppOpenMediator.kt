package io.cloudx.sdk.mediator

/**
 * A mediator's app-open ad: the SDK sets [listener], calls load, then show once [isAdReady]; calls run
 * on the named threads.
 */
abstract class CloudXAppOpenMediator {
    var listener: CloudXAppOpenMediatorListener? = null
    open val loadThreadRequirement: CloudXMediatorThreadRequirement = CloudXMediatorThreadRequirement.MAIN
    /**
     * The thread for show is declared apart from the thread for load; both default to main.
     */
    open val showThreadRequirement: CloudXMediatorThreadRequirement = CloudXMediatorThreadRequirement.MAIN

    /**
     * The SDK calls show only after this returns true.
     */
    abstract fun isAdReady(): Boolean
    abstract fun load(params: CloudXMediatorLoadParams)
    abstract fun show(params: CloudXMediatorShowParams)
    abstract fun destroy()
}

/** Builds a mediator's app-open ad; loaded by class name as `<package>.AppOpenFactory`. */
abstract class CloudXAppOpenMediatorFactory {
    abstract fun create(params: CloudXAppOpenMediatorParams): CloudXAppOpenMediator
}
