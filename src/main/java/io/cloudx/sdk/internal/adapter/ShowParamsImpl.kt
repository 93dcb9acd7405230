package io.cloudx.sdk.internal.adapter

import android.app.Activity
import io.cloudx.sdk.adapter.CloudXAdapterShowParams

/** Show params: the activity to present from. */
internal class ShowParamsImpl(
    override val activity: Activity,
) : CloudXAdapterShowParams
