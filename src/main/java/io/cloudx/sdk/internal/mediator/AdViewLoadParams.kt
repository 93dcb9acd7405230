package io.cloudx.sdk.internal.mediator

import io.cloudx.sdk.mediator.CloudXAdViewMediatorLoadParams
import io.cloudx.sdk.mediator.CloudXMediatorFloor

/**
 * @suppress
 */
internal data class AdViewLoadParams(
    override val floor: CloudXMediatorFloor?,
    override val placement: String?,
    override val customData: String?
) : CloudXAdViewMediatorLoadParams
