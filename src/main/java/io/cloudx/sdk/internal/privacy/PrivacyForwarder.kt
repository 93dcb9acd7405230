package io.cloudx.sdk.internal.privacy

import java.security.MessageDigest

/** Returns the hex-encoded SHA-256 of the value's UTF-8 bytes. */
internal fun sha256Hex(value: String): String {
    val md = MessageDigest.getInstance("SHA-256")
    // toByteArray() defaults to UTF-8; each byte becomes two lowercase hex digits, giving 64
    // characters.
    return md.digest(value.toByteArray()).joinToString("") { "%02x".format(it) }
}
