package io.cloudx.sdk.internal.bid

import kotlin.time.Duration

/**
 * Snapshot of player / UI config.
 */
internal data class PlayerConfig(
    // UI
    val closeDelay: Duration, // delay before close button appears
    val skipDelay: Duration,  // delay before skip button appears
    val mutedByDefault: Boolean?,

    val clickableVideo: Boolean = false,
    val ctaText: String?,         // CTA button text

    val orientation: String?,

    // End Card
    val decConfig: DoubleEndCardConfig?,
    val cards: List<DoubleEndCardConfig> = emptyList(),

    // Companion Timing + Reward Policy
    val companionTiming: CompanionTimingConfig? = null,
    val rewardPolicy: RewardPolicy? = null,
)
