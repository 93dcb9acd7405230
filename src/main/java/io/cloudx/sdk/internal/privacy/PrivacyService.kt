package io.cloudx.sdk.internal.privacy

import android.content.Context

/**
 * Central, provider-backed source of privacy information for the SDK.
 *
 * Reads values from the platform's consent frameworks:
 * TCF (via [TCFProvider]), US Privacy (via [USPrivacyProvider]) and GPP (via [GPPProvider]).
 *
 * Every call is delegated to the underlying provider at call time.
 */
internal class PrivacyService(
    context: Context,
    tcfProvider: TCFProvider = TCFProvider.instance(context),
    usPrivacyProvider: USPrivacyProvider = USPrivacyProvider.instance(context),
    val gppProvider: GPPProvider = GPPProvider.instance(context)
) : TCFProvider by tcfProvider, USPrivacyProvider by usPrivacyProvider, GPPProvider by gppProvider {

    /**
     * Resolves GPP SID list: prefers the raw GPP SID value, otherwise
     * falls back to `[2]` when a non-blank TC string is present.
     */
    fun resolveGppSid(): List<Int>? {
        // A SID list from the GPP provider is returned as is, even when empty; only a null value
        // triggers the TC string fallback.
        val rawSid = gppSid()
        if (rawSid != null) return rawSid

        val tcString = tcString()
        // A blank TC string counts as absent, so an empty value yields null rather than a SID
        // list.
        return if (!tcString.isNullOrBlank()) {
            listOf(2)
        } else {
            null
        }
    }

    /**
     * Resolves GPP string: prefers the raw GPP string value, otherwise
     * falls back to `DBABMA~` followed by the TC string when a non-blank one is present.
     */
    fun resolveGppString(): String? {
        // Any non-null GPP string, including an empty one, wins over the TC string fallback.
        val rawGppString = gppString()
        if (rawGppString != null) return rawGppString

        val tcString = tcString()
        // The fallback is built only from a non-blank TC string, which is appended unchanged after
        // the fixed prefix.
        return if (!tcString.isNullOrBlank()) {
            "DBABMA~$tcString"
        } else {
            null
        }
    }

    /** Returns the raw US Privacy string, or `null` if absent. */
    fun resolveUsPrivacyString(): String? {
        return usPrivacyString()
    }
}
