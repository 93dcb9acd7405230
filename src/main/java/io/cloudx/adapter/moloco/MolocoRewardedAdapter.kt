/*
 * Loads and shows one Moloco rewarded ad. load checks that Moloco is initialized and that the
 * server extras name a placement, asks Moloco to create the ad, then loads the bid markup into it
 * with an inner listener that serves both the load and the show. The rewardedAd and showListener
 * fields carry that state from load to show. destroy clears them along with the CloudX listener,
 * so callbacks that arrive later reach nobody.
 */
package io.cloudx.adapter.moloco

import android.content.Context
import android.os.Bundle

import com.moloco.sdk.publisher.AdLoad
import com.moloco.sdk.publisher.Moloco
import com.moloco.sdk.publisher.MolocoAd
import com.moloco.sdk.publisher.MolocoAdError
import com.moloco.sdk.publisher.RewardedInterstitialAd
import com.moloco.sdk.publisher.RewardedInterstitialAdShowListener

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Adapts one Moloco rewarded ad, loaded from the bid markup in adm, to the CloudX rewarded contract.
 * With allowRewardGrantOnDismiss the reward goes out as soon as Moloco grants it; otherwise an
 * earned reward goes out when the ad is dismissed.
 */
internal class MolocoRewardedAdapter(
    private val context: Context,
    private val adUnitId: String,
    private val serverExtras: Bundle,
    private val adm: String,
    private val reward: CloudXReward,
    private var listener: CloudXRewardedAdapterListener?,
    private val logger: CloudXLogger,
    private val allowRewardGrantOnDismiss: Boolean,
) : CloudXRewardedAdapter() {

    /**
     * Set only after Moloco creates the ad; it is null before load, after a failed create and
     * after destroy, and isAdReady is false in each of these cases.
     */
    private var rewardedAd: RewardedInterstitialAd? = null
    /**
     * The same object that load passed to Moloco; show reuses it so the show callbacks see the
     * reward flags that belong to this ad.
     */
    private var showListener: RewardedAdListener? = null

    /**
     * An ad that is created but still loading its markup answers false.
     */
    override fun isAdReady(): Boolean = rewardedAd?.isLoaded() == true

    override fun load(params: CloudXAdapterLoadParams) {
        // Fails at once with not-initialized instead of going on to Moloco's create call.
        if (!Moloco.isInitialized()) {
            logger.e("Moloco SDK not initialized")
            listener?.onAdError(CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError("Moloco SDK not initialized"))
            return
        }
        // The placement comes from the server extras, not from adUnitId; a missing or empty value
        // ends the load with an invalid-server-extras error.
        val placementId = getMolocoPlacementId(serverExtras)
        if (placementId.isNullOrEmpty()) {
            logger.e("Moloco placement ID is null or empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Moloco placement ID is null or empty")
            )
            return
        }
        logger.d("Loading rewarded ad for Moloco placement: $placementId")
        Moloco.createRewardedInterstitial(
            mediationInfo = molocoMediationInfo,
            adUnitId = placementId,
            keywords = null,
            createCallback = { rewardedAd, adCreateError ->
                if (rewardedAd == null) {
                    // Uses Moloco's create error when there is one, and falls back to an internal
                    // error when Moloco returns neither an ad nor an error.
                    val error = adCreateError?.toCloudXError()
                        ?: CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError("Moloco failed to create rewarded ad")
                    logger.e("Rewarded ad create failed for Moloco placement $placementId: ${error.message}")
                    listener?.onAdError(error)
                } else {
                    // Each load makes a fresh listener with both reward flags false, so a grant
                    // from an earlier ad cannot carry over.
                    val adListener = RewardedAdListener(placementId)
                    // The qualifier is needed because the lambda parameter shadows the field of
                    // the same name.
                    this.rewardedAd = rewardedAd
                    this.showListener = adListener
                    rewardedAd.load(adm, adListener)
                }
            }
        )
    }

    override fun show(params: CloudXAdapterShowParams) {
        val placementId = getMolocoPlacementId(serverExtras)
        val ad = rewardedAd
        val adListener = showListener
        // All three must hold; otherwise the CloudX listener gets ad-not-ready and Moloco's show
        // is never called.
        if (ad != null && ad.isLoaded() && adListener != null) {
            logger.d("Showing rewarded ad for Moloco placement: $placementId")
            ad.show(adListener)
        } else {
            logger.w("Rewarded ad not ready to show for Moloco placement: $placementId")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError("Rewarded ad is not loaded or ready to play")
            )
        }
    }

    override fun destroy() {
        // The placement id is read only for the log, so destroy still runs when it is missing.
        logger.d("Destroying rewarded ad for Moloco placement: ${getMolocoPlacementId(serverExtras)}")
        // Callbacks that arrive after the listener is nulled pass through the null-safe calls and
        // are dropped.
        rewardedAd?.destroy()
        rewardedAd = null
        showListener = null
        listener = null
    }

    private inner class RewardedAdListener(
        private val placementId: String
    ) : AdLoad.Listener, RewardedInterstitialAdShowListener {

        /** Set when Moloco grants the reward. */
        private val hasGrantedReward = AtomicBoolean(false)

        /** Lets the reward reach the CloudX listener at most once. */
        private val rewardForwarded = AtomicBoolean(false)

        /**
         * compareAndSet lets only the first caller through. With allowRewardGrantOnDismiss true,
         * onUserRewarded forwards the reward; the later onAdHidden sees the grant, calls again,
         * the swap fails, and nothing is sent twice.
         */
        private fun grantReward() {
            if (!rewardForwarded.compareAndSet(false, true)) return
            logger.d("Rewarded user with reward for Moloco placement: $placementId")
            listener?.onUserRewarded(reward)
        }

        override fun onAdLoadSuccess(molocoAd: MolocoAd) {
            logger.d("Rewarded ad loaded for Moloco placement: $placementId")
            listener?.onAdLoaded()
        }

        override fun onAdLoadFailed(molocoAdError: MolocoAdError) {
            logger.e("Rewarded ad load failed for Moloco placement $placementId: ${molocoAdError.description}")
            listener?.onAdError(molocoAdError.toCloudXError())
        }

        /**
         * A successful show is reported as both a display and an impression, in that order.
         */
        override fun onAdShowSuccess(molocoAd: MolocoAd) {
            logger.d("Rewarded ad displayed for Moloco placement: $placementId")
            listener?.onAdDisplayed()
            listener?.onAdImpression()
        }

        /**
         * isShowAdError makes unmapped error types count as display failed instead of no fill.
         */
        override fun onAdShowFailed(molocoAdError: MolocoAdError) {
            logger.e("Rewarded ad show failed for Moloco placement $placementId: ${molocoAdError.description}")
            listener?.onAdError(molocoAdError.toCloudXError(isShowAdError = true))
        }

        override fun onAdClicked(molocoAd: MolocoAd) {
            listener?.onAdClicked()
        }

        override fun onRewardedVideoStarted(molocoAd: MolocoAd) {
            logger.d("Rewarded video started for Moloco placement: $placementId")
        }

        override fun onRewardedVideoCompleted(molocoAd: MolocoAd) {
            logger.d("Rewarded video completed for Moloco placement: $placementId")
        }

        /**
         * The grant is always recorded; when the flag is false, forwarding waits for onAdHidden.
         */
        override fun onUserRewarded(molocoAd: MolocoAd) {
            hasGrantedReward.set(true)
            if (allowRewardGrantOnDismiss) grantReward()
        }

        /**
         * When Moloco never granted a reward, only onAdHidden reaches the CloudX listener.
         */
        override fun onAdHidden(molocoAd: MolocoAd) {
            logger.d("Rewarded ad hidden for Moloco placement: $placementId")
            // The reward reaches the listener before the hide.
            if (hasGrantedReward.get()) grantReward()
            listener?.onAdHidden()
        }
    }
}
