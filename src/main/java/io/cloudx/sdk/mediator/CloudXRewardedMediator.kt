package io.cloudx.sdk.mediator

/**
 * A mediator's rewarded ad: the SDK sets [listener], calls load, then show once [isAdReady]; calls run
 * on the named threads.
 */
abstract class CloudXRewardedMediator {
    var listener: CloudXRewardedMediatorListener? = null
    open val loadThreadRequirement: CloudXMediatorThreadRequirement = CloudXMediatorThreadRequirement.MAIN
    /**
     * This is separate from the load requirement, so a mediator may load off the main thread yet
     * show on it.
     */
    open val showThreadRequirement: CloudXMediatorThreadRequirement = CloudXMediatorThreadRequirement.MAIN

    abstract fun isAdReady(): Boolean
    abstract fun load(params: CloudXMediatorLoadParams)
    abstract fun show(params: CloudXMediatorShowParams)
    /**
     * Destroy releases the mediator; the SDK does not reuse it afterwards for another load.
     */
    abstract fun destroy()
}

/** Builds a mediator's rewarded ad; loaded by class name as `<package>.RewardedFactory`. */
abstract class CloudXRewardedMediatorFactory {
    abstract fun create(params: CloudXRewardedMediatorParams): CloudXRewardedMediator
}
