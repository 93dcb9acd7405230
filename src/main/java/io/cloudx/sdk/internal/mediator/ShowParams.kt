/*
 * Holds the activity to show in, plus optional placement and custom data, as
 * CloudXMediatorShowParams.
 */
package io.cloudx.sdk.internal.mediator

import android.app.Activity
import io.cloudx.sdk.mediator.CloudXMediatorShowParams

internal data class ShowParams(
    override val activity: Activity,
    override val placement: String?,
    override val customData: String?,
) : CloudXMediatorShowParams
