package io.cloudx.sdk.adapter

import android.content.Context
import io.cloudx.sdk.CloudXLogger

/** Passes the user's privacy choices on to an adapter's network SDK. */
abstract class CloudXAdapterPrivacyHandler {
    /**
     * Gets the resolved flags and the manually set ones together. Each may be null when unknown.
     */
    abstract fun updatePrivacySettings(params: CloudXAdapterPrivacyParams)
}

/** What [CloudXAdapterPrivacyHandler.updatePrivacySettings] gets. */
interface CloudXAdapterPrivacyParams {
    val context: Context
    val settings: CloudXAdapterPrivacySettings
    val logger: CloudXLogger
}
