package io.cloudx.sdk

/**
 * Bid from the LevelPlay platform, with the revenue and precision LevelPlay reports.
 */
class LevelPlayBid(
    val networkName: String,
    val revenue: Double,
    val precision: String,
    extras: Map<String, String>,
) : CloudXArbiterBid(
    platform = CloudXArbiterPlatform.LEVELPLAY,
    extras = extras
)
