/*
 * Bundles the ad unit id with the context, server extras and logger held by AdParams, and exposes
 * them to native mediators as CloudXNativeAdMediatorParams.
 */
package io.cloudx.sdk.internal.mediator

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.mediator.CloudXNativeAdMediatorParams

internal class NativeParams(
    context: Context,
    override val adUnitId: String,
    serverExtras: Bundle,
    logger: CloudXLogger,
) : AdParams(
    context = context,
    serverExtras = serverExtras,
    logger = logger
), CloudXNativeAdMediatorParams
