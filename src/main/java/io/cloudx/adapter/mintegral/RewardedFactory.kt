/*
 * Gives the CloudX SDK a factory that builds a MintegralRewardedAdapter from the context,
 * serverExtras, adm, reward, listener and logger, passed by position.
 */
package io.cloudx.adapter.mintegral

import androidx.annotation.Keep

import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterFactory
import io.cloudx.sdk.adapter.CloudXRewardedAdapterParams

@Keep
internal object RewardedFactory : CloudXRewardedAdapterFactory() {
    override fun create(params: CloudXRewardedAdapterParams): CloudXRewardedAdapter {
        return MintegralRewardedAdapter(params.context, params.serverExtras, params.adm, params.reward, params.listener, params.logger)
    }
}
