/*
 * Creates a Meta interstitial adapter for the CloudX SDK by passing context, serverExtras, adm,
 * listener and logger from the parameters into a new MetaInterstitialAdapter.
 */
package io.cloudx.adapter.meta

import androidx.annotation.Keep

import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterFactory
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterParams

@Keep
public object InterstitialFactory : CloudXInterstitialAdapterFactory() {

    override fun create(params: CloudXInterstitialAdapterParams): CloudXInterstitialAdapter {
        // Unlike the ad view factory, no size is passed here. A fresh adapter is returned on every
        // call.
        return MetaInterstitialAdapter(
            context = params.context,
            extras = params.serverExtras,
            adm = params.adm,
            listener = params.listener,
            logger = params.logger
        )
    }
}
