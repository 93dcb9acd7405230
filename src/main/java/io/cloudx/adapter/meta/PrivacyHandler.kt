package io.cloudx.adapter.meta

import androidx.annotation.Keep

import com.facebook.ads.AdSettings

import io.cloudx.sdk.adapter.CloudXAdapterPrivacyHandler
import io.cloudx.sdk.adapter.CloudXAdapterPrivacyParams

/** Meta takes no consent flag; a do-not-sell choice turns on Limited Data Use, a known "sell" turns it off. */
@Keep
object PrivacyHandler : CloudXAdapterPrivacyHandler() {

    override fun updatePrivacySettings(params: CloudXAdapterPrivacyParams) {
        val doNotSell = params.settings.isDoNotSell ?: return
        params.logger.d("updatePrivacySettings(isDoNotSell=$doNotSell)")
        if (doNotSell) {
            AdSettings.setDataProcessingOptions(arrayOf("LDU"), 0, 0)
        } else {
            AdSettings.setDataProcessingOptions(arrayOf())
        }
    }
}
