package io.cloudx.adapter.meta

import androidx.annotation.Keep

import com.facebook.ads.AudienceNetworkAds

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdapterInitParams
import io.cloudx.sdk.adapter.CloudXAdapterInitializer
import io.cloudx.sdk.toCloudXError

/** Starts Meta Audience Network, in test mode when the SDK runs in test mode. */
@Keep
object Initializer : CloudXAdapterInitializer() {

    override fun initialize(params: CloudXAdapterInitParams) {
        val listener = params.listener
        val logger = params.logger
        enableMetaAudienceNetworkTestMode(params.testMode)
        if (AudienceNetworkAds.isInitialized(params.context)) {
            logger.d("Meta Audience Network already initialized")
            listener.onInitialized()
            return
        }
        logger.d("Initializing Meta Audience Network")
        AudienceNetworkAds.buildInitSettings(params.context)
            .withMediationService(getMediationServiceIdentifier())
            .withInitListener { result ->
                if (result.isSuccess) {
                    logger.d("Meta Audience Network initialized")
                    listener.onInitialized()
                } else {
                    logger.e("Meta Audience Network failed to initialize: ${result.message}")
                    listener.onInitializationFailed(
                        CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR.toCloudXError(result.message)
                    )
                }
            }
            .initialize()
    }
}
