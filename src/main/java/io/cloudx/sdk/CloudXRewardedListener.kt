package io.cloudx.sdk

/** Listener of a [CloudXRewardedAd]; adds the reward. */
interface CloudXRewardedListener : CloudXFullscreenAdListener {
    /**
     * Gets both the ad that granted the reward and the reward itself.
     */
    fun onUserRewarded(cloudXAd: CloudXAd, reward: CloudXReward)
}
