/*
 * Holds consent and do-not-sell flags as nullable values and serves them through the adapter and
 * mediator privacy settings interfaces.
 */
package io.cloudx.sdk.internal.privacy

import io.cloudx.sdk.adapter.CloudXAdapterPrivacySettings
import io.cloudx.sdk.mediator.CloudXMediatorPrivacySettings

/**
 * Each getter returns its field unchanged, null included; networkHasUserConsent defaults to null,
 * and data-class equality covers all five fields.
 */
internal data class CXPrivacySettings(
    private val hasUserConsent: Boolean?,
    private val isDoNotSell: Boolean?,
    private val manualHasUserConsent: Boolean?,
    private val manualIsDoNotSell: Boolean?,
    private val networkHasUserConsent: Boolean? = null
) : CloudXAdapterPrivacySettings, CloudXMediatorPrivacySettings {

    override fun getHasUserConsent(): Boolean? {
        return hasUserConsent
    }

    override fun isDoNotSell(): Boolean? {
        return isDoNotSell
    }

    override fun getManualHasUserConsent(): Boolean? {
        return manualHasUserConsent
    }

    override fun getManualIsDoNotSell(): Boolean? {
        return manualIsDoNotSell
    }

    override fun getNetworkHasUserConsent(): Boolean? {
        return networkHasUserConsent
    }
}
