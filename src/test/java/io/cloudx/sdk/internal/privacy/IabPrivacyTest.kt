package io.cloudx.sdk.internal.privacy

import android.content.Context
import android.content.SharedPreferences
import io.cloudx.sdk.internal.util.createIabSharedPreferences
import java.util.Base64
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The IAB strings a CMP leaves in the app's default SharedPreferences, read by the TCF, GPP and
 * US Privacy providers and resolved into consent and do-not-sell: present, absent and malformed.
 */
@RunWith(RobolectricTestRunner::class)
class IabPrivacyTest {

    private lateinit var prefs: SharedPreferences
    private lateinit var service: PrivacyService

    @Before
    fun setUp() {
        val context: Context = RuntimeEnvironment.getApplication()
        // Writes go to the same preferences the providers created below read. Each edit is seen by
        // the next service call, as the mid-test edits show.
        prefs = context.createIabSharedPreferences()
        service = PrivacyService(
            context,
            TCFProviderImpl.create(context),
            USPrivacyProviderImpl.create(context),
            GPPProviderImpl.create(context),
        )
    }

    @After
    fun tearDown() {
        // commit clears synchronously. ManualPrivacyState is held outside this instance, so it is
        // reset here too, or a later test would see this one's values.
        prefs.edit().clear().commit()
        ManualPrivacyState.clear()
    }

    @Test
    fun presentStringsResolveConsentAndDoNotSell() {
        // commit returns only after the values are written.
        prefs.edit()
            .putInt("IABTCF_gdprApplies", 1)
            .putString("IABTCF_TCString", tcString(purpose1 = true, purpose2 = true))
            .putInt("IABTCF_CmpSdkID", 300)
            .putString("IABUSPrivacy_String", "1YYN")
            .commit()

        assertEquals(true, service.gdprApplies())
        assertEquals(300, service.cmpSdkId())
        assertEquals(true, resolveIabGdprConsent(service, service.gppProvider))
        assertEquals(true, resolveDoNotSell(service.gppProvider, service).value)
        // With no GPP string of its own, the GPP fields fall back to the TC string.
        assertEquals(listOf(2), service.resolveGppSid())
        // The GPP string is the fixed header prefix, then "~", then the TC string itself.
        assertEquals("DBABMA~" + service.tcString(), service.resolveGppString())

        // A TC string denying purpose 1 withholds consent.
        prefs.edit().putString("IABTCF_TCString", tcString(purpose1 = false, purpose2 = true)).commit()
        assertEquals(false, resolveIabGdprConsent(service, service.gppProvider))
    }

    @Test
    fun gppSectionsWinOverTcfAndUsPrivacy() {
        // Section 2 (EU TCF) denies consent although the TCF keys grant it; section 7 (US
        // National) opts out of sale although the US Privacy string does not.
        val euSection = tcString(purpose1 = true, purpose2 = false)
        // 24 bits: 18 zeros, then "01", "00", "00". They pack into 3 bytes, which encode to 4
        // base64url characters.
        val usNational = bitsToBase64Url("0".repeat(18) + "01" + "00" + "00")
        prefs.edit()
            .putInt("IABTCF_gdprApplies", 1)
            .putString("IABTCF_TCString", tcString(purpose1 = true, purpose2 = true))
            .putString("IABUSPrivacy_String", "1YNN")
            .putString("IABGPP_HDR_GppString", "DBACNY~$euSection~$usNational")
            .putString("IABGPP_GppSID", "2_7")
            .commit()

        // The GppSID value "2_7" is split on "_" into [2, 7].
        assertEquals(listOf(2, 7), service.resolveGppSid())
        // Sections follow the header in SID order, so the EU TCF section is the first one after
        // it.
        assertEquals(euSection, service.gppProvider.extractTcStringFromGpp())
        assertEquals(false, resolveIabGdprConsent(service, service.gppProvider))
        assertEquals(true, resolveDoNotSell(service.gppProvider, service).value)
    }

    @Test
    fun absentStringsResolveNothing() {
        // With nothing stored, each getter gives null, not false or an empty value.
        assertNull(service.gdprApplies())
        assertNull(service.tcString())
        assertNull(service.usPrivacyString())
        assertNull(service.resolveGppString())
        assertNull(service.resolveGppSid())
        assertNull(resolveIabGdprConsent(service, service.gppProvider))
        val doNotSell = resolveDoNotSell(service.gppProvider, service)
        assertNull(doNotSell.value)
        // Unset tells no signal apart from an explicit false.
        assertEquals(ResolvedPrivacyFlag.Source.Unset, doNotSell.source)

        // The app's own setters fill in when the CMP has said nothing.
        ManualPrivacyState.isDoNotSell = true
        assertEquals(true, resolveDoNotSell(service.gppProvider, service).value)
    }

    @Test
    fun malformedStringsResolveNothing() {
        // gdprApplies is stored as a String here, not an Int. It reads as null rather than
        // throwing.
        prefs.edit()
            .putString("IABTCF_gdprApplies", "yes")
            .putString("IABTCF_TCString", "%%not base64%%")
            .putString("IABUSPrivacy_String", "1Y")
            .putString("IABGPP_HDR_GppString", "DBABMA~" + tcString(purpose1 = true, purpose2 = true))
            .putString("IABGPP_GppSID", "2_x")
            .commit()

        assertNull(service.gdprApplies())
        // A non-numeric id ("x") makes the whole SID list null, not a partial [2].
        assertNull(service.gppSid())
        // With no valid SID list, the GPP string is not decoded at all.
        assertNull(service.gppProvider.decodeGpp(GppTarget.EU_TCF))
        assertNull(service.gppProvider.decodeTcString("%%not base64%%"))
        // "1Y" is too short a US Privacy string and resolves to null.
        assertNull(resolveIabUsPrivacyDoNotSell(service))

        // GDPR applying with an undecodable TC string gives no consent either way.
        prefs.edit().putInt("IABTCF_gdprApplies", 1).putString("IABGPP_GppSID", "2_7").commit()
        // putInt replaces the String stored under the same key, so gdprApplies now reads.
        assertTrue(service.gdprApplies() == true)
        // Two section ids but one section: the GPP string is not read.
        assertNull(service.gppProvider.decodeGpp(GppTarget.EU_TCF))
        assertNull(resolveIabGdprConsent(service, service.gppProvider))
        assertNull(resolveDoNotSell(service.gppProvider, service).value)
    }

    /** A TC string core segment with purposes 1 and 2 as given and an empty vendor section. */
    private fun tcString(purpose1: Boolean, purpose2: Boolean): String {
        // 230 zero bits. Bits 152 and 153 are set for purposes 1 and 2. 230 bits pad to 232,
        // giving 29 bytes and 39 base64url characters.
        val bits = CharArray(230) { '0' }
        if (purpose1) bits[152] = '1'
        if (purpose2) bits[153] = '1'
        return bitsToBase64Url(String(bits))
    }

    private fun bitsToBase64Url(bits: String): String {
        // Pads with trailing zeros to a whole byte: 230 becomes 232, and 24 stays 24.
        val padded = bits.padEnd((bits.length + 7) / 8 * 8, '0')
        // Each 8-character group is parsed as binary. toByte wraps values above 127, so "11111111"
        // becomes 255 and then -1.
        val bytes = ByteArray(padded.length / 8) { padded.substring(it * 8, it * 8 + 8).toInt(2).toByte() }
        // URL-safe alphabet with no "=" padding, the form TC strings use.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }
}
