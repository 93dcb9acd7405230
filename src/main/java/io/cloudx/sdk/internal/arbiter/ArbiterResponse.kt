/*
 * Holds the arbiter's chosen platform, its name, an optional bid id and extras.
 */
package io.cloudx.sdk.internal.arbiter

import io.cloudx.sdk.CloudXArbiterPlatform

internal data class ArbiterResponse(
    val platform: CloudXArbiterPlatform,
    val platformName: String,
    val bidId: String?,
    val extras: Map<String, String>
)
