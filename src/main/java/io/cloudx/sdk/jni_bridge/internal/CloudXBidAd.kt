/*
 * Read-only CloudXAd carrying the fields ArbiterBidJsonParser reads from a CLOUDX bid, before
 * CloudXArbiterBid.cloudX wraps it.
 */
package io.cloudx.sdk.jni_bridge.internal

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdFormat

internal class CloudXBidAd(
    override val adFormat: CloudXAdFormat,
    override val adUnitId: String,
    override val placement: String?,
    override val networkName: String,
    override val networkPlacement: String?,
    override val revenue: Double,
    override val adValues: Map<String, String>,
) : CloudXAd
