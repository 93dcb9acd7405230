/*
 * Builds one Moloco ad-view adapter per request by copying the context, ad unit id, server extras,
 * bid markup, view size, listener and logger out of the params; the factory itself keeps no state.
 */
package io.cloudx.adapter.moloco

import androidx.annotation.Keep

import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterFactory
import io.cloudx.sdk.adapter.CloudXAdViewAdapterParams

@Keep
internal object AdViewFactory : CloudXAdViewAdapterFactory() {

    override fun create(params: CloudXAdViewAdapterParams): CloudXAdViewAdapter =
        MolocoAdViewAdapter(
            context = params.context,
            adUnitId = params.adUnitId,
            serverExtras = params.serverExtras,
            adm = params.adm,
            adViewSize = params.adViewSize,
            listener = params.listener,
            logger = params.logger,
        )
}
