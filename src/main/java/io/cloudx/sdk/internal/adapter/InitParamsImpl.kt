/*
 * Carries an adapter's startup inputs: server extras, the test mode flag, the init listener and a
 * component-scoped logger.
 */
package io.cloudx.sdk.internal.adapter

import android.content.Context
import android.os.Bundle

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterInitListener
import io.cloudx.sdk.adapter.CloudXAdapterInitParams

internal class InitParamsImpl(
    override val context: Context,
    override val serverExtras: Bundle,
    override val testMode: Boolean,
    override val listener: CloudXAdapterInitListener,
    override val logger: CloudXLogger,
) : CloudXAdapterInitParams {

    /**
     * Empty on every access, because init takes no local extras.
     */
    override val localExtras: Map<String, Any>
        get() = emptyMap()
    /**
     * Mirrors the shared SDK version constants.
     */
    override val sdkVersion: String
        get() = SDK_VERSION
    override val sdkVersionCode: Int
        get() = SDK_VERSION_CODE
}
