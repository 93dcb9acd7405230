package io.cloudx.sdk.adapter

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXDestroyable
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXReward

/** A network's rewarded ad: load, then show once [isAdReady]; calls run on the named threads. */
abstract class CloudXRewardedAdapter : CloudXDestroyable {
    /**
     * Both default to MAIN. Load and show can each be moved on their own.
     */
    open val loadThreadRequirement: CloudXAdapterThreadRequirement = CloudXAdapterThreadRequirement.MAIN
    open val showThreadRequirement: CloudXAdapterThreadRequirement = CloudXAdapterThreadRequirement.MAIN

    /**
     * By the class contract, show comes only after this returns true.
     */
    abstract fun isAdReady(): Boolean
    abstract fun load(params: CloudXAdapterLoadParams)
    abstract fun show(params: CloudXAdapterShowParams)
    abstract override fun destroy()
}

/** Builds a network's rewarded adapter; loaded by class name as `<prefix>RewardedFactory`. */
abstract class CloudXRewardedAdapterFactory {
    /**
     * Found by class name as <prefix>RewardedFactory, so renaming the class breaks discovery.
     */
    abstract fun create(params: CloudXRewardedAdapterParams): CloudXRewardedAdapter
}

/** What [CloudXRewardedAdapterFactory.create] gets; [reward] is what the ad unit grants. */
interface CloudXRewardedAdapterParams {
    val context: Context
    val adUnitId: String
    val adm: String
    val serverExtras: Bundle
    val localExtras: Map<String, Any>
    /**
     * What the ad unit grants, in the same type onUserRewarded takes.
     */
    val reward: CloudXReward
    val listener: CloudXRewardedAdapterListener
    val logger: CloudXLogger
    val sdkVersion: String
    val sdkVersionCode: Int
}

/** Callbacks from a rewarded adapter; extraInfo is optional. */
interface CloudXRewardedAdapterListener : CloudXAdapterErrorListener {
    fun onAdLoaded(extraInfo: Bundle? = null)
    fun onAdDisplayed(extraInfo: Bundle? = null)
    fun onAdHidden(extraInfo: Bundle? = null)
    fun onAdClicked(extraInfo: Bundle? = null)
    fun onAdImpression(extraInfo: Bundle? = null)
    /**
     * The reward is required and comes first, so extraInfo can keep its null default.
     */
    fun onUserRewarded(reward: CloudXReward, extraInfo: Bundle? = null)
}
