/*
 * Fetches a Unity Ads bid token for the requested ad format and reports it to the CloudX listener
 * as a bundle extra. If no token comes back, it reports an internal adapter error instead.
 */
package io.cloudx.adapter.unityads

import android.os.Bundle

import androidx.annotation.Keep

import com.unity3d.ads.MediationInfo
import com.unity3d.ads.TokenConfiguration
import com.unity3d.ads.UnityAds

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdapterBidExtrasParams
import io.cloudx.sdk.adapter.CloudXAdapterBidRequestExtrasProvider
import io.cloudx.sdk.toCloudXError

@Keep
internal object BidRequestExtrasProvider : CloudXAdapterBidRequestExtrasProvider() {

    /**
     * Token requests carry the mediation name and the same adapter version string that
     * MetadataProvider reports as adapterVersion.
     */
    private fun mediationInfo(sdkVersion: String): MediationInfo =
        MediationInfo("cloudx", sdkVersion, "4.21.0.2")

    override fun provideExtras(params: CloudXAdapterBidExtrasParams) {
        val logger = params.logger
        val cloudXFormat = params.adFormat
        val unityFormat = cloudXFormat.toUnityAdFormat()
        val tokenConfiguration = TokenConfiguration.Builder(unityFormat)
            .withMediationInfo(mediationInfo(params.sdkVersion))
            .build()

        logger.d("Requesting Unity Ads bid token for format: ${cloudXFormat.name}")

        // The token arrives in a callback, so provideExtras returns before the listener hears
        // anything. Each callback invocation calls exactly one listener method: success with the
        // bundle, or failure when the token is null.
        UnityAds.getToken(tokenConfiguration) { token ->
            if (token != null) {
                logger.d("Bid token collected successfully")
                // The token is stored under the bid_token key as a string.
                val bundle = Bundle().apply { putString("bid_token", token) }
                params.listener.onExtrasProvided(bundle)
            } else {
                logger.e("Bid token is null")
                params.listener.onExtrasProvisionFailed(
                    CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError(
                        message = "Unity bid token is null",
                    )
                )
            }
        }
    }

}
