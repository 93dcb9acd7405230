/*
 * Declares nullable reads of TCF consent data; instance() returns what a ContextSingleton yields,
 * its factory building the object with TCFProviderImpl.create(context).
 */
package io.cloudx.sdk.internal.privacy

import android.content.Context

import io.cloudx.sdk.internal.util.ContextSingleton

/**
 * Provider for TCF (Transparency and Consent Framework) consent data.
 */
internal interface TCFProvider {
    fun gdprApplies(): Boolean?
    fun tcString(): String?
    fun cmpSdkId(): Int?

    companion object {
        private val singleton = ContextSingleton<TCFProviderImpl> { context ->
            TCFProviderImpl.create(context)
        }

        fun instance(context: Context): TCFProvider = singleton.get(context)
    }
}
