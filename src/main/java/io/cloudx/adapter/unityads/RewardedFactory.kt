/*
 * Builds a Unity Ads rewarded adapter from CloudX rewarded params, forwarding server extras,
 * markup, reward, listener, logger and SDK version.
 */
package io.cloudx.adapter.unityads

import androidx.annotation.Keep

import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterFactory
import io.cloudx.sdk.adapter.CloudXRewardedAdapterParams

@Keep
internal object RewardedFactory : CloudXRewardedAdapterFactory() {

    /**
     * The rewardOnGrant flag is computed from params.localExtras through an extension call, not
     * read as a param field.
     */
    override fun create(params: CloudXRewardedAdapterParams): CloudXRewardedAdapter =
        UnityAdsRewardedAdapter(
            serverExtras = params.serverExtras,
            adm = params.adm,
            reward = params.reward,
            listener = params.listener,
            logger = params.logger,
            sdkVersion = params.sdkVersion,
            rewardOnGrant = params.localExtras.rewardOnGrant(),
        )
}
