/*
 * Wraps a Unity Ads rewarded ad in the CloudX rewarded adapter contract, turning Unity load and
 * show callbacks into CloudX listener events. load checks SDK initialization and the placement ID,
 * then loads the given markup and stores the ad in rewardedAd. isAdReady and show read that field,
 * and expiry or destroy clear it. Each show builds a fresh listener whose flags decide when the
 * reward is forwarded, so reward state resets on every show.
 */
package io.cloudx.adapter.unityads

import android.os.Bundle

import com.unity3d.ads.LoadConfiguration
import com.unity3d.ads.LoadListener
import com.unity3d.ads.MediationInfo
import com.unity3d.ads.RewardedAd
import com.unity3d.ads.RewardedShowListener
import com.unity3d.ads.ShowConfiguration
import com.unity3d.ads.ShowFinishState
import com.unity3d.ads.UnityAds
import com.unity3d.ads.UnityAdsError

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.toCloudXError

import java.util.concurrent.atomic.AtomicBoolean

class UnityAdsRewardedAdapter(
    private val serverExtras: Bundle,
    private val adm: String,
    private val reward: CloudXReward,
    listener: CloudXRewardedAdapterListener?,
    private val logger: CloudXLogger,
    private val sdkVersion: String,
    private val rewardOnGrant: Boolean,
) : CloudXRewardedAdapter() {

    /**
     * Volatile so the null written by destroy is visible to whichever thread runs a later Unity
     * callback; every call site uses ?. and so drops events once the adapter is destroyed.
     */
    @Volatile
    private var listener: CloudXRewardedAdapterListener? = listener

    /**
     * Set only by a successful load callback; expiry and destroy reset it to null.
     */
    private var rewardedAd: RewardedAd? = null

    private fun mediationInfo(): MediationInfo {
        return MediationInfo("cloudx", sdkVersion, "4.21.0.2")
    }

    override fun destroy() {
        logger.d("Destroying rewarded ad")
        this.rewardedAd = null
        this.listener = null
    }

    override fun isAdReady(): Boolean {
        return this.rewardedAd != null
    }

    override fun load(params: CloudXAdapterLoadParams) {
        // Ensure Unity Ads SDK is initialized before loading
        if (!UnityAds.isInitialized) {
            val errorMessage = "Unity Ads SDK not initialized"
            logger.e(errorMessage)
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError(errorMessage)
            )
            return
        }

        val placementId = serverExtras.getUnityAdsPlacementId()
        // Rejects a missing key and an empty string alike, reporting invalid server extras before
        // any load request is made.
        if (placementId.isNullOrEmpty()) {
            val errorMessage = "Unity Ads placement ID is null or empty"
            logger.e(errorMessage)
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(errorMessage)
            )
            return
        }

        logger.d("Loading rewarded ad for Unity Ads placement: $placementId")

        val loadConfig = LoadConfiguration.Builder(placementId)
            .withAdMarkup(adm)
            .withMediationInfo(mediationInfo())
            .build()

        RewardedAd.load(loadConfig, object : LoadListener<RewardedAd> {
            override fun onAdLoaded(unityAd: RewardedAd?, error: UnityAdsError?) {
                // Success needs both an ad and no error, so an ad that arrives together with an
                // error is discarded; a null ad with no error object maps to an internal error
                // with a generic message.
                if (unityAd == null || error != null) {
                    logger.e("Rewarded ad failed to load for Unity Ads placement $placementId: ${error?.message}")
                    listener?.onAdError(
                        error?.toCloudXError()
                            ?: CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError(
                                "[Unity Ads] Unknown load error"
                            )
                    )
                    return
                }
                logger.d("Rewarded ad loaded for Unity Ads placement: $placementId")
                // Stored before onAdLoaded fires so that a show called from inside that callback
                // finds the ad.
                this@UnityAdsRewardedAdapter.rewardedAd = unityAd
                // Clearing on expiry makes isAdReady return false, so a later show reports not
                // ready instead of using a stale ad.
                unityAd.onAdExpired = {
                    logger.d("Rewarded ad expired for Unity Ads placement: $placementId")
                    this@UnityAdsRewardedAdapter.rewardedAd = null
                }
                listener?.onAdLoaded()
            }
        })
    }

    override fun show(params: CloudXAdapterShowParams) {
        // Local copy so a concurrent expiry or destroy cannot null the ad between the check and
        // the show call.
        val ad = rewardedAd
        if (ad == null) {
            logger.w("Rewarded ad not ready to show")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError("Rewarded ad is not loaded or ready to play")
            )
            return
        }

        logger.d("Showing rewarded ad")

        val showConfig = ShowConfiguration
            .Builder()
            .build()

        ad.show(
            params.activity,
            showConfig,
            object : RewardedShowListener {
                /** True once Unity's onRewarded has fired. */
                var hasGrantedReward = false

                /** Guards against reward being granted more than once per show. */
                private val rewardForwarded = AtomicBoolean(false)

                /** Forwards the reward to the CloudX listener exactly once. */
                private fun grantReward() {
                    // Only the first call flips the flag. For example, with rewardOnGrant true,
                    // onRewarded forwards the reward and the later onCompleted call returns here,
                    // giving one reward per show.
                    if (!rewardForwarded.compareAndSet(false, true)) return
                    logger.d("Rewarded user with reward for Unity Ads placement: ${serverExtras.getUnityAdsPlacementId()}")
                    listener?.onUserRewarded(reward)
                }

                override fun onRewarded(rewardedAd: RewardedAd) {
                    logger.d("Rewarded ad user earned reward")
                    // Recorded even when rewardOnGrant is false, so onCompleted can forward the
                    // reward when the ad closes.
                    hasGrantedReward = true
                    // Reward right away when configured to reward on the grant.
                    if (rewardOnGrant) grantReward()
                }

                override fun onClicked(unityAd: RewardedAd) {
                    logger.d("Rewarded ad clicked")
                    listener?.onAdClicked()
                }

                override fun onCompleted(unityAd: RewardedAd, state: ShowFinishState) {
                    logger.d("Rewarded ad completed, state: $state, hasGrantedReward: $hasGrantedReward")
                    // Reward if the user earned it or the server extras force it;
                    // grantReward ignores repeated calls.
                    if (hasGrantedReward || serverExtras.shouldAlwaysRewardUser()) {
                        // For example, with rewardOnGrant false, no onRewarded callback and
                        // shouldAlwaysRewardUser true, the reward is forwarded here whatever the
                        // finish state.
                        grantReward()
                    }
                    // Sent after any reward so the listener hears of the reward first; completion
                    // reports hidden whether or not a reward was given.
                    listener?.onAdHidden()
                }

                override fun onFailed(unityAd: RewardedAd, error: UnityAdsError) {
                    logger.e("Rewarded ad failed to show: ${error.message}")
                    // A show failure sends only an error; no reward or hidden event comes from
                    // this path.
                    listener?.onAdError(error.toCloudXError())
                }

                override fun onStarted(unityAd: RewardedAd) {
                    logger.d("Rewarded ad shown")
                    listener?.onAdDisplayed()
                    listener?.onAdImpression()
                }
            }
        )
    }
}
