/*
 * Resolves GDPR consent and do-not-sell from IAB signals and pairs each with its
 * ManualPrivacyState override via ResolvedPrivacyFlag.of. Consent reads the GPP EU section when
 * the SID list holds 2, else the TCF string when GDPR applies, and is null if neither decodes.
 */
package io.cloudx.sdk.internal.privacy

internal fun resolveGdprConsent(
    tcfProvider: TCFProvider,
    gppProvider: GPPProvider,
): ResolvedPrivacyFlag =
    ResolvedPrivacyFlag.of(resolveIabGdprConsent(tcfProvider, gppProvider), ManualPrivacyState.hasUserConsent)

internal fun resolveIabGdprConsent(
    tcfProvider: TCFProvider,
    gppProvider: GPPProvider,
): Boolean? {
    val sids = gppProvider.gppSid()
    if (sids?.contains(2) == true) {
        val consent = gppProvider.decodeGpp(GppTarget.EU_TCF)
        if (consent != null) return !consent.requiresPiiRemoval()
    }
    if (tcfProvider.gdprApplies() == true) {
        val tcString = tcfProvider.tcString()
        if (tcString != null && tcString.isNotBlank()) {
            val consent = gppProvider.decodeTcString(tcString)
            if (consent != null) return !consent.requiresPiiRemoval()
        }
    }
    return null
}

internal fun resolveDoNotSell(
    gppProvider: GPPProvider,
    usPrivacyProvider: USPrivacyProvider,
): ResolvedPrivacyFlag {
    val consent = gppProvider.decodeGpp(GppTarget.US_CA)
        ?: gppProvider.decodeGpp(GppTarget.US_NATIONAL)
    // A decoded GPP section wins even when it yields false; the US Privacy string is read only if
    // both sections decode to null.
    val iab = consent?.requiresPiiRemoval() ?: resolveIabUsPrivacyDoNotSell(usPrivacyProvider)
    return ResolvedPrivacyFlag.of(iab, ManualPrivacyState.isDoNotSell)
}

/** Reads the opt-out flag from the third character of the US Privacy string: 'Y' = true, 'N' = false. */
internal fun resolveIabUsPrivacyDoNotSell(usPrivacyProvider: USPrivacyProvider): Boolean? {
    val str = usPrivacyProvider.usPrivacyString() ?: return null
    if (str.isBlank() || str.length < 3) return null
    // For example, "1YN-" has 'N' at index 2, giving false; case is ignored.
    return when (str[2].uppercaseChar()) {
        'Y' -> true
        'N' -> false
        else -> null
    }
}
