/*
 * Sealed set of three reward policies; only ForegroundDuration carries a value, a Duration.
 */
package io.cloudx.sdk.internal.bid

import kotlin.time.Duration

internal sealed interface RewardPolicy {
    data object VideoComplete : RewardPolicy
    data class ForegroundDuration(val duration: Duration) : RewardPolicy
    data object Invalid : RewardPolicy
}
