package io.cloudx.sdk.internal.renderer

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.bid.RewardPolicy

internal val logger: CloudXLogger = CXLogger.forComponent("CloudXRenderer")

/**
 * Throws when a rewarded creative carries a reward policy it cannot honor. Only VAST creatives
 * with [RewardPolicy.VideoComplete] are supported; a null policy is accepted.
 */
internal fun checkRewardPolicy(creativeType: CreativeType, policy: RewardPolicy?) {
    // A missing policy means nothing needs checking, so every creative type passes.
    if (policy == null) return
    val video = creativeType == CreativeType.VAST
    // Fails with IllegalStateException for an HTML or NATIVE creative with any policy, and for a
    // VAST creative with any policy other than VideoComplete.
    check(video && policy == RewardPolicy.VideoComplete) {
        "Unsupported reward policy $policy for a $creativeType rewarded creative"
    }
}
