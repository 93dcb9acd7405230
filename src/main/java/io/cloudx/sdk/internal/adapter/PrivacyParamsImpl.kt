/*
 * Bundles the context, logger and privacy settings handed to an adapter's privacy handler.
 */
package io.cloudx.sdk.internal.adapter

import android.content.Context
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterPrivacyParams
import io.cloudx.sdk.adapter.CloudXAdapterPrivacySettings

internal class PrivacyParamsImpl(
    override val context: Context,
    privacySettings: CloudXAdapterPrivacySettings,
    override val logger: CloudXLogger,
) : CloudXAdapterPrivacyParams {
    /**
     * Stores the settings object passed in as is, under the interface's name.
     */
    override val settings: CloudXAdapterPrivacySettings = privacySettings
}
