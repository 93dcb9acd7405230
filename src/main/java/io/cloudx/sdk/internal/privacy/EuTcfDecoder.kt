/*
 * Decodes a TC String into a GppConsent holding the purpose 1 and 2 consent bits and, if a vendor
 * ID was given, that vendor's consent. decode turns the string into bits with BitStringUtils and
 * reads the two purpose bits at fixed offsets. It then hands the bits to parseVendorConsent, which
 * checks MaxVendorId and the encoding flag and picks the bit-field or range parser. A Base64
 * failure makes decode return null, while short or malformed vendor data yields false.
 */
package io.cloudx.sdk.internal.privacy

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger

/**
 * Decodes IAB TCF v2 TC Strings; with a null [vendorId] the vendor consent is not read (null).
 */
internal class EuTcfDecoder(private val vendorId: Int?) {

    private val logger: CloudXLogger = CXLogger.forComponent("EuTcfDecoder")

    companion object {
        // TC String specification constants
        private const val PURPOSE_CONSENT_OFFSET = 152   // Start of purpose consent bits
        // Read as a 16-bit integer; a vendor ID above it gets no consent without reading further.
        private const val MAX_VENDOR_ID_OFFSET = 213     // Maximum vendor ID supported (16 bits)
        private const val MAX_VENDOR_ID_LENGTH = 16      // Length of max vendor ID field in bits
        private const val ENCODING_TYPE_OFFSET = 229     // Encoding type: 0=BitField, 1=Range
        private const val VENDOR_CONSENT_OFFSET = 230    // Start of vendor consent data (after encoding type)
    }

    /**
     * Decode TCF TC String for purpose and vendor consents
     */
    fun decode(tcString: String): GppConsent? {
        return try {
            val bits = BitStringUtils.base64UrlToBits(tcString)
            logger.d("Decoded TCF bit string length: ${bits.length} bits")

            // readBit returns false past the end, so a short string gives false purposes rather
            // than an error.
            val hasAdsPurpose = BitStringUtils.readBit(bits, PURPOSE_CONSENT_OFFSET + 0) // Purpose 1
            val hasCreateAdsPurpose = BitStringUtils.readBit(bits, PURPOSE_CONSENT_OFFSET + 1) // Purpose 2
            val hasVendorConsent = parseVendorConsent(bits)

            GppConsent(
                purpose1 = hasAdsPurpose,
                purpose2 = hasCreateAdsPurpose,
                vendorConsent = hasVendorConsent
            )
        } catch (e: Exception) {
            logger.e("TC string decode failed", e)
            null
        }
    }


    private fun parseVendorConsent(bits: String): Boolean? {
        // With no vendor ID configured the result is null, which is distinct from false meaning no
        // consent.
        val vendorId = vendorId ?: return null
        return try {
            // Fewer than 230 bits means the encoding flag is missing, so consent is reported as
            // false.
            if (bits.length < VENDOR_CONSENT_OFFSET) {
                logger.e("TCF string too short (${bits.length} bits), missing vendor consent section")
                return false
            }

            val maxVendorId = BitStringUtils.readInt(bits, MAX_VENDOR_ID_OFFSET, MAX_VENDOR_ID_LENGTH)
            if (vendorId > maxVendorId) {
                logger.d("Vendor $vendorId is beyond MaxVendorId ($maxVendorId), no consent")
                return false
            }

            val encodingType = BitStringUtils.readBit(bits, ENCODING_TYPE_OFFSET)
            if (encodingType) {
                parseVendorConsentRange(bits, vendorId)
            } else {
                parseVendorConsentBitField(bits, vendorId)
            }
        } catch (e: Exception) {
            logger.e("Failed to parse vendor consent", e)
            false
        }
    }

    private fun parseVendorConsentBitField(bits: String, vendorId: Int): Boolean {
        // Vendor IDs start at 1, so vendor 1 is the first bit of the consent section
        val vendorBitOffset = VENDOR_CONSENT_OFFSET + vendorId - 1
        // Example: vendor 5 reads bit 230 + 5 - 1 = 234.
        return if (vendorBitOffset < bits.length) {
            BitStringUtils.readBit(bits, vendorBitOffset)
        } else {
            logger.e("BitField too short for vendor $vendorId")
            false
        }
    }

    private fun parseVendorConsentRange(bits: String, vendorId: Int): Boolean {
        // offset skips the 12-bit NumEntries field at 230, so the first entry starts at bit 242.
        var offset = VENDOR_CONSENT_OFFSET + 12

        if (offset > bits.length) {
            logger.e("Range encoding too short, missing NumEntries")
            return false
        }

        val numEntries = BitStringUtils.readInt(bits, VENDOR_CONSENT_OFFSET, 12)

        // Each entry is a 1-bit range flag followed by one 16-bit ID or a 16-bit start and end
        // pair, so an entry takes 17 or 33 bits; offset advances by that amount after a miss.
        for (i in 0 until numEntries) {
            if (offset + 1 > bits.length) {
                logger.e("Range encoding too short at entry $i")
                return false
            }

            val isRange = BitStringUtils.readBit(bits, offset)
            offset += 1

            if (!isRange) {
                if (offset + 16 > bits.length) {
                    logger.e("Range encoding too short for single vendor ID")
                    return false
                }
                val singleVendorId = BitStringUtils.readInt(bits, offset, 16)
                if (singleVendorId == vendorId) {
                    return true
                }
                offset += 16
            } else {
                if (offset + 32 > bits.length) {
                    logger.e("Range encoding too short for vendor range")
                    return false
                }

                val startId = BitStringUtils.readInt(bits, offset, 16)
                val endId = BitStringUtils.readInt(bits, offset + 16, 16)

                // Bounds are inclusive, so range 10..20 matches vendors 10 and 20, and a start
                // above the end matches nothing.
                if (vendorId in startId..endId) {
                    return true
                }
                offset += 32
            }
        }

        // No entry matched, which includes the case where NumEntries is 0.
        return false
    }
}
