/*
 * Optional close and reward delays plus a creative-readiness flag, all unset by default.
 */
package io.cloudx.sdk.internal.bid

import kotlin.time.Duration

data class CompanionTimingConfig(
    val closeDelay: Duration? = null,
    val rewardDelay: Duration? = null,
    val requireCreativeReadiness: Boolean = false,
)
