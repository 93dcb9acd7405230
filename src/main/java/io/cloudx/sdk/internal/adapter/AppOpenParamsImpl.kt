/*
 * Immutable holder of an app open ad's context, ad unit id, adm, extras, listener and logger,
 * built by AdapterParamsFactory.createAppOpenParams.
 */
package io.cloudx.sdk.internal.adapter

import android.content.Context
import android.os.Bundle

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterListener
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterParams

/**
 * Holds adapter parameters for an app open ad.
 */
internal class AppOpenParamsImpl(
    override val context: Context,
    override val adUnitId: String,
    override val adm: String,
    override val serverExtras: Bundle,
    override val localExtras: Map<String, Any>,
    override val listener: CloudXAppOpenAdapterListener,
    override val logger: CloudXLogger,
) : CloudXAppOpenAdapterParams {

    /**
     * Read from the file-level constants on each access rather than stored per instance.
     */
    override val sdkVersion: String
        get() = SDK_VERSION
    override val sdkVersionCode: Int
        get() = SDK_VERSION_CODE
}
