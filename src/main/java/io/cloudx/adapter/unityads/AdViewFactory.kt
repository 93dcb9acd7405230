/*
 * Builds a Unity Ads ad-view adapter from CloudX ad-view params, passing server extras, markup,
 * requested view size, listener, logger and SDK version; no Android context or ad unit ID is
 * forwarded.
 */
package io.cloudx.adapter.unityads

import androidx.annotation.Keep

import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterFactory
import io.cloudx.sdk.adapter.CloudXAdViewAdapterParams

@Keep
internal object AdViewFactory : CloudXAdViewAdapterFactory() {

    override fun create(params: CloudXAdViewAdapterParams): CloudXAdViewAdapter =
        UnityAdsAdViewAdapter(
            serverExtras = params.serverExtras,
            adm = params.adm,
            adViewSize = params.adViewSize,
            listener = params.listener,
            logger = params.logger,
            sdkVersion = params.sdkVersion,
        )
}
