/*
 * Wraps a Meta RewardedVideoAd behind the CloudX rewarded adapter contract. load reads the
 * placement ID from the server extras, creates the ad and loads it with the bid markup, and an
 * inner listener forwards Meta callbacks to the CloudX listener. show and isAdReady check that the
 * ad is loaded and not invalidated. Three atomic flags make the hidden and reward callbacks fire
 * at most once each. destroy releases the ad and drops the listener, so later callbacks reach
 * nobody.
 */
package io.cloudx.adapter.meta

import android.content.Context
import android.os.Bundle

import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.RewardedVideoAd
import com.facebook.ads.RewardedVideoAdExtendedListener

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.toCloudXError

import java.util.concurrent.atomic.AtomicBoolean

/**
 * listener is a var so destroy can clear it; rewardOnGrant chooses whether the reward is sent as
 * soon as the video completes or only when the ad closes.
 */
internal class MetaRewardedAdapter(
    private val context: Context,
    private val serverExtras: Bundle,
    private val adm: String,
    private val reward: CloudXReward,
    private var listener: CloudXRewardedAdapterListener?,
    private val logger: CloudXLogger,
    private val rewardOnGrant: Boolean,
) : CloudXRewardedAdapter() {

    /**
     * Set in load and cleared in destroy; show and isAdReady copy it into a local before checking
     * it.
     */
    private var ad: RewardedVideoAd? = null
    /**
     * Shared by the close and Activity-destroyed callbacks, so onAdHidden is sent only by
     * whichever of them runs first.
     */
    private val onAdHiddenCalled = AtomicBoolean(false)
    /**
     * Set when the video completes; read at close to decide whether the reward is due.
     */
    private val hasGrantedReward = AtomicBoolean(false)
    /**
     * Guards grantReward, so onUserRewarded is sent at most once even when both completion and
     * close reach it.
     */
    private val rewardForwarded = AtomicBoolean(false)

    override fun load(params: CloudXAdapterLoadParams) {
        val placementId = getMetaPlacementId(serverExtras)

        // A missing ID ends the load with an error before any RewardedVideoAd is created, so ad
        // stays as it was.
        if (placementId.isNullOrEmpty()) {
            logger.e("Meta placement ID is null or empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    "Meta placement ID is null or empty"
                )
            )
            return
        }

        logger.d("Loading rewarded ad for Meta placement: $placementId")

        val rewarded = RewardedVideoAd(context, placementId)
        // Stored before loading starts, so show, isAdReady and destroy can reach an ad whose load
        // is still in flight.
        ad = rewarded

        // An ad that is already loaded and still valid is reported as loaded without reloading.
        if (rewarded.isAdLoaded && !rewarded.isAdInvalidated) {
            logger.d("Rewarded ad already loaded for Meta placement: $placementId")
            listener?.onAdLoaded()
            return
        }

        // withBid passes the adm markup, so Meta loads that specific bid rather than running its
        // own auction for the placement.
        val loadAdConfig = rewarded.buildLoadAdConfig()
            .withAdListener(createRewardedAdListener(placementId))
            .withBid(adm)
            .build()

        rewarded.loadAd(loadAdConfig)
    }

    override fun show(params: CloudXAdapterShowParams) {
        val placementId = getMetaPlacementId(serverExtras)
        logger.d("Attempting to show rewarded ad for Meta placement: $placementId")

        val rewarded = ad

        // The not-loaded check runs first, so a null or unloaded ad is reported as not ready
        // instead of expired.
        if (rewarded == null || !rewarded.isAdLoaded) {
            logger.w("Rewarded ad not ready to show for Meta placement: $placementId")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError(
                    "Rewarded ad is not loaded"
                )
            )
            return
        }

        if (rewarded.isAdInvalidated) {
            logger.w("Rewarded ad invalidated for Meta placement: $placementId")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_AD_EXPIRED.toCloudXError(
                    "Rewarded ad is invalidated"
                )
            )
            return
        }

        logger.d("Showing rewarded ad for Meta placement: $placementId")
        rewarded.show()
    }

    override fun destroy() {
        val placementId = getMetaPlacementId(serverExtras)
        logger.d("Destroying rewarded ad for Meta placement: $placementId")

        ad?.destroy()
        ad = null
        // Every callback goes through listener?., so clearing it here silences callbacks that
        // arrive after destroy.
        listener = null
    }

    override fun isAdReady(): Boolean {
        val rewarded = ad
        return rewarded != null && rewarded.isAdLoaded && !rewarded.isAdInvalidated
    }

    private fun createRewardedAdListener(placementId: String) = object : RewardedVideoAdExtendedListener {

        override fun onError(ad: Ad?, error: AdError?) {
            logger.e("Rewarded ad error for Meta placement $placementId with error: ${error?.errorMessage} (${error?.errorCode})")
            // error may be null; the nullable toCloudXError extension is what maps it.
            listener?.onAdError(error.toCloudXError())
        }

        override fun onAdLoaded(ad: Ad?) {
            logger.d("Rewarded ad loaded successfully for Meta placement: $placementId")
            listener?.onAdLoaded()
        }

        override fun onAdClicked(ad: Ad?) {
            logger.d("Rewarded ad clicked for Meta placement: $placementId")
            listener?.onAdClicked()
        }

        override fun onLoggingImpression(ad: Ad?) {
            logger.d("Rewarded ad impression logged for Meta placement: $placementId")
            // Meta's single impression event is reported to CloudX as both displayed and
            // impression.
            listener?.onAdDisplayed()
            listener?.onAdImpression()
        }

        override fun onRewardedVideoCompleted() {
            logger.d("Rewarded ad completed for Meta placement: $placementId")
            // Recorded even when rewardOnGrant is false; in that case the reward waits for
            // onRewardedVideoClosed to read this flag.
            hasGrantedReward.set(true)
            if (rewardOnGrant) {
                grantReward()
            }
        }

        override fun onRewardedVideoClosed() {
            logger.d("Rewarded ad closed for Meta placement: $placementId")
            if (onAdHiddenCalled.compareAndSet(false, true)) {
                // If the video never completed but the server extras ask to always reward, the
                // user is still rewarded at close; with both false, only onAdHidden is sent.
                if (hasGrantedReward.get() || serverExtras.shouldAlwaysRewardUser()) {
                    grantReward()
                }
                listener?.onAdHidden()
            }
        }

        override fun onRewardedVideoActivityDestroyed() {
            logger.d("Rewarded ad Activity destroyed for Meta placement: $placementId")
            // This path sends onAdHidden without granting a reward.
            if (onAdHiddenCalled.compareAndSet(false, true)) {
                listener?.onAdHidden()
            }
        }

        private fun grantReward() {
            if (!rewardForwarded.compareAndSet(false, true)) return
            logger.d("Rewarded user with reward for Meta placement: $placementId")
            listener?.onUserRewarded(reward)
        }
    }
}
