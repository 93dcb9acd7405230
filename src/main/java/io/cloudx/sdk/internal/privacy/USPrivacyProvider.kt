/*
 * Declares the nullable US Privacy string read; instance() returns what a ContextSingleton yields,
 * its factory building the object with USPrivacyProviderImpl.create(context).
 */
package io.cloudx.sdk.internal.privacy

import android.content.Context

import io.cloudx.sdk.internal.util.ContextSingleton

/**
 * Provider for US Privacy (CCPA) consent data.
 */
internal interface USPrivacyProvider {
    fun usPrivacyString(): String?

    companion object {
        private val singleton = ContextSingleton<USPrivacyProviderImpl> { context ->
            USPrivacyProviderImpl.create(context)
        }

        fun instance(context: Context): USPrivacyProvider = singleton.get(context)
    }
}
