/*
 * Creates a Meta ad view adapter for the CloudX SDK by copying the fields of the given parameters
 * into a new MetaAdViewAdapter.
 */
package io.cloudx.adapter.meta

import androidx.annotation.Keep

import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterFactory
import io.cloudx.sdk.adapter.CloudXAdViewAdapterParams

@Keep
public object AdViewFactory : CloudXAdViewAdapterFactory() {

    override fun create(params: CloudXAdViewAdapterParams): CloudXAdViewAdapter {
        // A new adapter is built on every call. The factory holds no state, and serverExtras is
        // passed on under the name extras.
        return MetaAdViewAdapter(
            context = params.context,
            extras = params.serverExtras,
            adm = params.adm,
            adViewSize = params.adViewSize,
            listener = params.listener,
            logger = params.logger
        )
    }
}
