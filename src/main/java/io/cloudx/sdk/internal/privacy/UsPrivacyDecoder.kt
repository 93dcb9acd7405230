/*
 * Decodes base64url GPP US section payloads into GppConsent opt-out values: each public method
 * turns the payload into a bit string with BitStringUtils, then reads two-bit fields at fixed
 * offsets through readOptOut. Any exception while decoding is logged and yields null instead of
 * propagating.
 */
package io.cloudx.sdk.internal.privacy

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger

internal class UsPrivacyDecoder {

    private val logger: CloudXLogger = CXLogger.forComponent("UsPrivacyDecoder")

    fun decodeUsCa(payload: String): GppConsent? {
        return try {
            val bitString = BitStringUtils.base64UrlToBits(payload)
            val saleOptOut = readOptOut(bitString, US_CA_SALE_OPT_OUT_OFFSET, US_CA_SALE_OPT_OUT_LENGTH)
            val sharingOptOut = readOptOut(bitString, US_CA_SHARING_OPT_OUT_OFFSET, US_CA_SHARING_OPT_OUT_LENGTH)
            GppConsent(
                saleOptOut,
                sharingOptOut
            )
        } catch (e: Exception) {
            logger.e("US-CA decode failed", e)
            null
        }
    }

    fun decodeUsNational(payload: String): GppConsent? {
        return try {
            val bitString = BitStringUtils.base64UrlToBits(payload)
            val saleOptOut = readOptOut(bitString, US_NATIONAL_SALE_OPT_OUT_OFFSET, US_PRIVACY_OPT_OUT_LENGTH)
            // If the sharing field lies past the end, the field at the targeted offset is tried;
            // with a 21-bit string both reads give null because 20+2 and 22+2 exceed 21.
            val sharingOptOut = readOptOut(bitString, US_NATIONAL_SHARING_OPT_OUT_OFFSET, US_PRIVACY_OPT_OUT_LENGTH)
                ?: readOptOut(bitString, US_NATIONAL_TARGETED_OPT_OUT_OFFSET, US_PRIVACY_OPT_OUT_LENGTH)

            // An unreadable sale field is reported as 0, whereas sharing may remain null.
            GppConsent(
                saleOptOut ?: 0,
                sharingOptOut
            )
        } catch (e: Exception) {
            logger.e("US-National decode failed", e)
            null
        }
    }

    private fun readOptOut(bitString: String, offset: Int, length: Int): Int? {
        // Short input yields null rather than an exception; otherwise the bits are parsed as
        // binary, so "10" gives 2 and non-binary characters give null.
        if (offset + length > bitString.length) return null
        return bitString.substring(offset, offset + length).toIntOrNull(2)
    }

    companion object {
        private const val US_CA_SALE_OPT_OUT_OFFSET = 12
        private const val US_CA_SALE_OPT_OUT_LENGTH = 2
        private const val US_CA_SHARING_OPT_OUT_OFFSET = 14
        private const val US_CA_SHARING_OPT_OUT_LENGTH = 2

        private const val US_PRIVACY_OPT_OUT_LENGTH = 2
        private const val US_NATIONAL_SALE_OPT_OUT_OFFSET = 18
        private const val US_NATIONAL_SHARING_OPT_OUT_OFFSET = 20
        private const val US_NATIONAL_TARGETED_OPT_OUT_OFFSET = 22
    }
}
