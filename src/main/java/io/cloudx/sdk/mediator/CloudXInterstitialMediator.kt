package io.cloudx.sdk.mediator

/**
 * A mediator's interstitial ad: the SDK sets [listener], calls load, then show once [isAdReady]; calls run
 * on the named threads.
 */
abstract class CloudXInterstitialMediator {
    var listener: CloudXInterstitialMediatorListener? = null
    open val loadThreadRequirement: CloudXMediatorThreadRequirement = CloudXMediatorThreadRequirement.MAIN
    /**
     * Show may need a different thread than load; both default to the main thread.
     */
    open val showThreadRequirement: CloudXMediatorThreadRequirement = CloudXMediatorThreadRequirement.MAIN

    /**
     * Show is called only once this reports true.
     */
    abstract fun isAdReady(): Boolean
    abstract fun load(params: CloudXMediatorLoadParams)
    abstract fun show(params: CloudXMediatorShowParams)
    abstract fun destroy()
}

/** Builds a mediator's interstitial ad; loaded by class name as `<package>.InterstitialFactory`. */
abstract class CloudXInterstitialMediatorFactory {
    abstract fun create(params: CloudXInterstitialMediatorParams): CloudXInterstitialMediator
}
