/*
 * Creates a Moloco rewarded adapter from CloudX rewarded params, passing the context, ad unit ID,
 * server extras, markup, reward, listener and logger straight across.
 */
package io.cloudx.adapter.moloco

import androidx.annotation.Keep

import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterFactory
import io.cloudx.sdk.adapter.CloudXRewardedAdapterParams

@Keep
internal object RewardedFactory : CloudXRewardedAdapterFactory() {

    /**
     * The allowRewardGrantOnDismiss flag is not a param field; rewardOnGrant derives it from the
     * local extras.
     */
    override fun create(params: CloudXRewardedAdapterParams): CloudXRewardedAdapter =
        MolocoRewardedAdapter(
            context = params.context,
            adUnitId = params.adUnitId,
            serverExtras = params.serverExtras,
            adm = params.adm,
            reward = params.reward,
            listener = params.listener,
            logger = params.logger,
            allowRewardGrantOnDismiss = rewardOnGrant(params.localExtras),
        )
}
