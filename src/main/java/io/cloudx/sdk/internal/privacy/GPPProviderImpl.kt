package io.cloudx.sdk.internal.privacy

import android.content.Context
import android.content.SharedPreferences
import io.cloudx.sdk.internal.util.createIabSharedPreferences

/**
 * Reads the IAB GPP string and its section ids from the app's default SharedPreferences and
 * decodes the EU TCF, US-CA and US-National sections.
 *
 * A GPP string is a header followed by one `~`-separated section per id in `IABGPP_GppSID`
 * (`_`-separated, in that order); each section's core segment is the part before any `.`.
 */
internal class GPPProviderImpl(
    private val prefs: SharedPreferences,
    // No file names the SDK's vendor id in the IAB Global Vendor List, so the TC string's vendor
    // consent is not read: purposes 1 and 2 decide.
    private val tcfDecoder: EuTcfDecoder = EuTcfDecoder(vendorId = null),
    private val usDecoder: UsPrivacyDecoder = UsPrivacyDecoder(),
) : GPPProvider {

    /** A null target decodes the first section present, in [GppTarget] order. */
    override fun decodeGpp(target: GppTarget?): GppConsent? {
        val sections = sections() ?: return null
        // An explicit target is used even when its section is absent, and the payload lookup then
        // gives null.
        val chosen = target ?: GppTarget.entries.firstOrNull { it.sectionId in sections } ?: return null
        // A blank section counts as absent.
        val payload = sections[chosen.sectionId]?.takeIf { it.isNotBlank() } ?: return null
        return when (chosen) {
            GppTarget.EU_TCF -> decodeTcString(payload)
            // US sections decode only the core segment. The EU payload goes whole to
            // decodeTcString, which strips the part after '.' itself.
            GppTarget.US_CA -> usDecoder.decodeUsCa(payload.substringBefore('.'))
            GppTarget.US_NATIONAL -> usDecoder.decodeUsNational(payload.substringBefore('.'))
        }
    }

    override fun gppString(): String? = prefs.readString(KEY_GPP_STRING)

    /** Null when absent, blank, or when any id is not a number. */
    override fun gppSid(): List<Int>? {
        val raw = prefs.readString(KEY_GPP_SID)?.takeIf { it.isNotBlank() } ?: return null
        // Ids may be separated by '_' or ','. "2_7" and "2,7" both give [2, 7]. One bad or empty
        // id, as in "2_x" or "2__7", rejects the whole list.
        val ids = raw.split('_', ',').map { it.trim().toIntOrNull() ?: return null }
        return ids
    }

    override fun extractTcStringFromGpp(): String? =
        sections()?.get(GppTarget.EU_TCF.sectionId)?.takeIf { it.isNotBlank() }

    override fun decodeTcString(tcString: String): GppConsent? =
        tcfDecoder.decode(tcString.substringBefore('.'))

    /**
     * Section id to section string; null when the string or ids are missing or their counts
     * disagree.
     */
    private fun sections(): Map<Int, String>? {
        val parts = gppString()?.takeIf { it.isNotBlank() }?.split('~') ?: return null
        val ids = gppSid() ?: return null
        // The first part is the header. For example, "HDR~A~B" with ids "2_7" maps 2 to A and 7 to
        // B.
        val payloads = parts.drop(1)
        // If the counts differ, sections cannot be paired with ids, so nothing is decoded.
        if (payloads.size != ids.size) return null
        return ids.zip(payloads).toMap()
    }

    private val GppTarget.sectionId: Int
        get() = when (this) {
            // These are the GPP section ids for EU TCF v2, US National and US California.
            GppTarget.EU_TCF -> 2
            GppTarget.US_NATIONAL -> 7
            GppTarget.US_CA -> 8
        }

    companion object {
        private const val KEY_GPP_STRING = "IABGPP_HDR_GppString"
        private const val KEY_GPP_SID = "IABGPP_GppSID"

        fun create(context: Context): GPPProviderImpl = GPPProviderImpl(context.createIabSharedPreferences())
    }
}
