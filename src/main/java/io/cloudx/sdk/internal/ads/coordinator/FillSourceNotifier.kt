package io.cloudx.sdk.internal.ads.coordinator

import io.cloudx.sdk.internal.CXSdk

/** Told where each successful load's fill came from (auction, preload, preserved…). */
internal interface FillSourceNotifier {
    fun notifyLoadSuccess(adUnitId: String, auctionId: String, fillSource: String)
}

internal object NoopFillSourceNotifier : FillSourceNotifier {
    override fun notifyLoadSuccess(adUnitId: String, auctionId: String, fillSource: String) = Unit
}

/** The fill-source broadcast is a debug aid: on only for a test device. */
internal fun readFillSourceDebugFlag(): Boolean =
    CXSdk.instanceOrNull?.sdkContext?.config?.deviceConfig?.testDevice == true
