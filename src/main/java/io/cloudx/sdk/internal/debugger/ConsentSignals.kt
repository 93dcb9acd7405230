package io.cloudx.sdk.internal.debugger

/**
 * Joins the consent signals present in [snapshot] into one label — `TCF v2` when a TCF
 * string is present, `GPP (SID …)` when GPP data is — or null when neither is.
 */
internal fun consentSignals(snapshot: DebuggerSnapshot): String? {
    val parts = buildList {
        if (snapshot.hasTcfConsent) add("TCF v2")
        if (snapshot.hasGppData) {
            // An empty id list is treated like null, giving "GPP (no section ids)".
            val sectionIds = snapshot.gppSectionIds?.takeIf { it.isNotEmpty() }
            add(if (sectionIds != null) "GPP (SID ${sectionIds.joinToString(", ")})" else "GPP (no section ids)")
        }
    }
    // With both signals present the result is "TCF v2 + GPP (SID 2, 7)"; with none it is null,
    // never an empty string.
    return parts.takeIf { it.isNotEmpty() }?.joinToString(" + ")
}
