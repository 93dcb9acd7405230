/*
 * Passes the context, privacy settings and logger given at construction as
 * CloudXMediatorPrivacyParams, while the extras and version properties return fixed values
 * whatever those inputs are.
 */
package io.cloudx.sdk.internal.mediator

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.mediator.CloudXMediatorPrivacyParams
import io.cloudx.sdk.mediator.CloudXMediatorPrivacySettings

internal data class PrivacyParams(
    override val context: Context,
    override val settings: CloudXMediatorPrivacySettings,
    override val logger: CloudXLogger,
) : CloudXMediatorPrivacyParams {
    override val localExtras: Map<String, Any>
        get() = emptyMap()
    /**
     * Bundle.EMPTY is one shared empty Bundle, so callers should only read it.
     */
    override val serverExtras: Bundle
        get() = Bundle.EMPTY
    override val sdkVersion: String
        get() = "4.13.0"
    override val sdkVersionCode: Int
        get() = 4013000
}
