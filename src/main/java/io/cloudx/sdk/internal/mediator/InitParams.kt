/*
 * Carries the context, server extras, test flag, init listener and logger that a mediator receives
 * at initialization, along with fixed SDK version values.
 */
package io.cloudx.sdk.internal.mediator

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.mediator.CloudXMediatorInitListener
import io.cloudx.sdk.mediator.CloudXMediatorInitParams

internal data class InitParams(
    override val context: Context,
    override val serverExtras: Bundle,
    override val testMode: Boolean,
    override val listener: CloudXMediatorInitListener,
    override val logger: CloudXLogger
) : CloudXMediatorInitParams {

    override val sdkVersion: String
        get() = "4.13.0"

    @Suppress("DEPRECATION")
    override val sdkVersionCode: Int
        get() = 4013000

    /**
     * Empty on every read, so mediators never receive local extras from this object.
     */
    override val localExtras: Map<String, Any>
        get() = mapOf()
}
