package io.cloudx.sdk

/**
 * Adds nothing but fixing the listener type to CloudXRewardedListener.
 */
interface CloudXRewardedAd : CloudXFullscreenAd<CloudXRewardedListener>
