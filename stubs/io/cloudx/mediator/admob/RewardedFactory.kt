// Stand-in for the AdMob mediator plug-in (published beside the library, not part of it): hands the
// library's mediated loads on to the AdMob SDK stand-in in stubs/com/google/android/gms/ads.
package io.cloudx.mediator.admob

import android.content.Context
import android.os.Bundle
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.mediator.CloudXRewardedMediator
import io.cloudx.sdk.mediator.CloudXRewardedMediatorFactory
import io.cloudx.sdk.mediator.CloudXRewardedMediatorParams
import io.cloudx.sdk.mediator.CloudXMediatorAdInfo
import io.cloudx.sdk.mediator.CloudXMediatorLoadParams
import io.cloudx.sdk.mediator.CloudXMediatorShowParams
import io.cloudx.sdk.toCloudXError

/** Builds an AdMob rewarded ad for the AdMob ad unit the attempt's `adUnitData` names. */
object RewardedFactory : CloudXRewardedMediatorFactory() {
    override fun create(params: CloudXRewardedMediatorParams): CloudXRewardedMediator =
        AdMobRewardedMediator(params.context, params.serverExtras.admobAdUnitId(), params.logger)
}

/** One AdMob rewarded ad: loads through RewardedAd.load, shows once. */
internal class AdMobRewardedMediator(
    private val context: Context,
    private val adUnitId: String?,
    private val logger: CloudXLogger,
) : CloudXRewardedMediator() {

    private var ad: RewardedAd? = null
    private var adInfo: CloudXMediatorAdInfo? = null

    override fun isAdReady(): Boolean = ad != null

    override fun load(params: CloudXMediatorLoadParams) {
        // Load answers go to the listener of this load, even if a later load replaces it.
        val loadListener = listener
        val unitId = adUnitId ?: return run { loadListener?.onAdLoadFailed(missingAdUnitError(), Bundle()) }
        logger.d("AdMob rewarded load: $unitId (floor=${params.floor?.revenuePerImpressionUsd})")
        RewardedAd.load(context, unitId, admobRequest(), object : RewardedAdLoadCallback() {
            override fun onAdLoaded(loaded: RewardedAd) {
                val info = admobAdInfo(CloudXAdFormat.REWARDED, unitId, loaded.responseInfo)
                ad = loaded
                adInfo = info
                loaded.onPaidEventListener = OnPaidEventListener { value ->
                    listener?.onAdRevenuePaid(info, value.toPaidEventExtras())
                }
                loadListener?.onAdLoaded(info, admobLoadExtras(loaded.responseInfo))
            }

            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                loadListener?.onAdLoadFailed(loadAdError.toMediatorError(), Bundle())
            }
        })
    }

    override fun show(params: CloudXMediatorShowParams) {
        val loaded = ad
        val info = (adInfo ?: admobAdInfo(CloudXAdFormat.REWARDED, adUnitId.orEmpty(), null))
            .copy(placement = params.placement)
        if (loaded == null) {
            listener?.onAdDisplayFailed(info, CloudXErrorCode.AD_NOT_READY.toCloudXError(), Bundle())
            return
        }
        // An AdMob full-screen ad shows once.
        ad = null
        loaded.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdShowedFullScreenContent() { listener?.onAdDisplayed(info, Bundle()) }
            override fun onAdImpression() { listener?.onAdImpression(info, Bundle()) }
            override fun onAdClicked() { listener?.onAdClicked(info, Bundle()) }
            override fun onAdDismissedFullScreenContent() { listener?.onAdHidden(info, Bundle()) }
            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                listener?.onAdDisplayFailed(info, adError.toMediatorError(), Bundle())
            }
        }
        loaded.show(params.activity) { item ->
            listener?.onUserRewarded(info, AdMobReward(item.amount, item.type), Bundle())
        }
    }

    override fun destroy() {
        ad?.fullScreenContentCallback = null
        ad = null
    }
}

/** The reward AdMob granted. */
private data class AdMobReward(override val amount: Int, override val label: String) : CloudXReward
