/*
 * Creates one Moloco native adapter per request from the server extras, bid markup, listener and
 * logger, plus whether the local extras mark the ad as rendered inside an ad view, which is false
 * unless the value is exactly true.
 */
package io.cloudx.adapter.moloco

import androidx.annotation.Keep

import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterFactory
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterParams

@Keep
internal object NativeFactory : CloudXNativeAdAdapterFactory() {

    override fun create(params: CloudXNativeAdAdapterParams): CloudXNativeAdAdapter =
        MolocoNativeAdapter(
            serverExtras = params.serverExtras,
            isNativeInAdView = isNativeInAdView(params.localExtras),
            adm = params.adm,
            listener = params.listener,
            logger = params.logger,
        )
}
