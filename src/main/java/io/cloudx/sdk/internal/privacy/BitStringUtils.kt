/*
 * Turns URL-safe Base64 into a '0'/'1' string, then reads bits or integers from it, giving false
 * or 0 past the end.
 */
package io.cloudx.sdk.internal.privacy

import android.util.Base64

internal object BitStringUtils {

    fun base64UrlToBits(encoded: String): String {
        // Pad to proper Base64 length if needed
        val paddedLength = (4 - (encoded.length % 4)) % 4
        val padded = encoded + "=".repeat(paddedLength)

        val bytes = Base64.decode(padded, Base64.URL_SAFE or Base64.NO_WRAP)
        return bytes.joinToString("") { byte ->
            (byte.toInt() and 0xFF).toString(2).padStart(8, '0')
        }
    }

    fun readBit(bits: String, index: Int): Boolean {
        return index < bits.length && bits[index] == '1'
    }

    fun readInt(bits: String, offset: Int, length: Int): Int {
        if (offset + length > bits.length) return 0
        val slice = bits.substring(offset, offset + length)
        return slice.toIntOrNull(2) ?: 0
    }
}
