package io.cloudx.adapter.mintegral

import androidx.annotation.Keep

import io.cloudx.sdk.adapter.CloudXAppOpenAdapter
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterFactory
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterParams

@Keep
internal object AppOpenFactory : CloudXAppOpenAdapterFactory() {

    override fun create(params: CloudXAppOpenAdapterParams): CloudXAppOpenAdapter =
        MintegralAppOpenAdapter(
            serverExtras = params.serverExtras,
            adm = params.adm,
            listener = params.listener,
            logger = params.logger,
        )
}
