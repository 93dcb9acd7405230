/*
 * Declares reading and decoding of the GPP string and its TC String, with instance returning the
 * implementation that ContextSingleton keeps, built by GPPProviderImpl.create.
 */
package io.cloudx.sdk.internal.privacy

import android.content.Context

import io.cloudx.sdk.internal.util.ContextSingleton

internal interface GPPProvider {

    fun decodeGpp(target: GppTarget? = null): GppConsent?

    fun gppString(): String?

    fun gppSid(): List<Int>?

    fun extractTcStringFromGpp(): String?

    fun decodeTcString(tcString: String): GppConsent?

    companion object {
        private val singleton = ContextSingleton { context ->
            GPPProviderImpl.create(context)
        }

        fun instance(context: Context): GPPProvider = singleton.get(context)
    }
}
