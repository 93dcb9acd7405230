/*
 * Joins the context, server extras and logger handled by AdParams with the ad unit id and view
 * size exposed through CloudXAdViewMediatorParams.
 */
package io.cloudx.sdk.internal.mediator

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.mediator.CloudXAdViewMediatorParams

internal class AdViewParams(
    context: Context,
    override val adUnitId: String,
    override val adViewSize: CloudXAdViewSize,
    serverExtras: Bundle,
    logger: CloudXLogger
) : AdParams(context, serverExtras, logger), CloudXAdViewMediatorParams
