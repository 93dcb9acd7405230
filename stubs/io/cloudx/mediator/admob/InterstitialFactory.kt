// Stand-in for the AdMob mediator plug-in (published beside the library, not part of it): hands the
// library's mediated loads on to the AdMob SDK stand-in in stubs/com/google/android/gms/ads.
package io.cloudx.mediator.admob

import android.content.Context
import android.os.Bundle
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.mediator.CloudXInterstitialMediator
import io.cloudx.sdk.mediator.CloudXInterstitialMediatorFactory
import io.cloudx.sdk.mediator.CloudXInterstitialMediatorParams
import io.cloudx.sdk.mediator.CloudXMediatorAdInfo
import io.cloudx.sdk.mediator.CloudXMediatorLoadParams
import io.cloudx.sdk.mediator.CloudXMediatorShowParams
import io.cloudx.sdk.toCloudXError

/** Builds an AdMob interstitial for the AdMob ad unit the attempt's `adUnitData` names. */
object InterstitialFactory : CloudXInterstitialMediatorFactory() {
    override fun create(params: CloudXInterstitialMediatorParams): CloudXInterstitialMediator =
        AdMobInterstitialMediator(params.context, params.serverExtras.admobAdUnitId(), params.logger)
}

/** One AdMob interstitial: loads through InterstitialAd.load, shows once. */
internal class AdMobInterstitialMediator(
    private val context: Context,
    private val adUnitId: String?,
    private val logger: CloudXLogger,
) : CloudXInterstitialMediator() {

    private var ad: InterstitialAd? = null
    private var adInfo: CloudXMediatorAdInfo? = null

    override fun isAdReady(): Boolean = ad != null

    override fun load(params: CloudXMediatorLoadParams) {
        // Load answers go to the listener of this load, even if a later load replaces it.
        val loadListener = listener
        val unitId = adUnitId ?: return run { loadListener?.onAdLoadFailed(missingAdUnitError(), Bundle()) }
        logger.d("AdMob interstitial load: $unitId (floor=${params.floor?.revenuePerImpressionUsd})")
        InterstitialAd.load(context, unitId, admobRequest(), object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(loaded: InterstitialAd) {
                val info = admobAdInfo(CloudXAdFormat.INTERSTITIAL, unitId, loaded.responseInfo)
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
        val info = (adInfo ?: admobAdInfo(CloudXAdFormat.INTERSTITIAL, adUnitId.orEmpty(), null))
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
        loaded.show(params.activity)
    }

    override fun destroy() {
        ad?.fullScreenContentCallback = null
        ad = null
    }
}
