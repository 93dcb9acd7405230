/*
 * Shared base for mediator parameters: subclasses supply the context, server extras and logger,
 * while local extras and both SDK version values are fixed for every instance.
 */
package io.cloudx.sdk.internal.mediator

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.mediator.CloudXMediatorParams

/**
 * @suppress
 */
internal abstract class AdParams(
    final override val context: Context,
    final override val serverExtras: Bundle,
    final override val logger: CloudXLogger,
) : CloudXMediatorParams {

    final override val localExtras: Map<String, Any>
        get() = emptyMap()
    final override val sdkVersion: String
        get() = "4.13.0"
    /**
     * Mirrors sdkVersion as major, three-digit minor and three-digit patch, so 4.13.0 gives
     * 4013000.
     */
    final override val sdkVersionCode: Int
        get() = 4013000
}
