// Stand-in for the AdMob mediator plug-in (published beside the library, not part of it): hands the
// library's mediated loads on to the AdMob SDK stand-in in stubs/com/google/android/gms/ads.
package io.cloudx.mediator.admob

import android.content.Context
import android.os.Bundle
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.mediator.CloudXAdViewMediator
import io.cloudx.sdk.mediator.CloudXAdViewMediatorFactory
import io.cloudx.sdk.mediator.CloudXAdViewMediatorLoadParams
import io.cloudx.sdk.mediator.CloudXAdViewMediatorParams
import io.cloudx.sdk.mediator.CloudXMediatorAdInfo

/** Builds an AdMob banner or MREC for the AdMob ad unit the attempt's `adUnitData` names. */
object AdViewFactory : CloudXAdViewMediatorFactory() {
    override fun create(params: CloudXAdViewMediatorParams): CloudXAdViewMediator =
        AdMobAdViewMediator(params.context, params.serverExtras.admobAdUnitId(), params.adViewSize, params.logger)
}

/** One AdMob AdView: a banner (320x50) or an MREC (300x250). */
internal class AdMobAdViewMediator(
    private val context: Context,
    private val adUnitId: String?,
    private val size: CloudXAdViewSize,
    private val logger: CloudXLogger,
) : CloudXAdViewMediator() {

    private var view: AdView? = null

    override fun load(params: CloudXAdViewMediatorLoadParams) {
        val loadListener = listener
        val unitId = adUnitId ?: return run { loadListener?.onAdLoadFailed(missingAdUnitError(), Bundle()) }
        logger.d("AdMob ad view load: $unitId ($size)")
        val format = if (size == CloudXAdViewSize.MREC) CloudXAdFormat.MREC else CloudXAdFormat.BANNER
        val adView = AdView(context)
        view = adView
        adView.adUnitId = unitId
        adView.adSize = if (size == CloudXAdViewSize.MREC) AdSize.MEDIUM_RECTANGLE else AdSize.BANNER
        var info: CloudXMediatorAdInfo? = null
        fun info() = info ?: admobAdInfo(format, unitId, adView.responseInfo).copy(placement = params.placement).also { info = it }
        adView.onPaidEventListener = OnPaidEventListener { value -> listener?.onAdRevenuePaid(info(), value.toPaidEventExtras()) }
        adView.adListener = object : AdListener() {
            override fun onAdLoaded() { loadListener?.onAdLoaded(adView, info(), admobLoadExtras(adView.responseInfo)) }
            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                loadListener?.onAdLoadFailed(loadAdError.toMediatorError(), Bundle())
            }
            override fun onAdImpression() { listener?.onAdImpression(info(), Bundle()) }
            override fun onAdClicked() { listener?.onAdClicked(info(), Bundle()) }
            override fun onAdOpened() { listener?.onAdExpanded(info(), Bundle()) }
            override fun onAdClosed() { listener?.onAdCollapsed(info(), Bundle()) }
        }
        adView.loadAd(admobRequest())
    }

    override fun destroy() {
        view?.destroy()
        view = null
    }
}
