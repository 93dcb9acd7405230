package io.cloudx.sdk.internal.config

import org.json.JSONException
import org.json.JSONObject

/**
 * Revision identity for an applied or server-published config: a version plus an optional
 * hash and hash algorithm. A fully-zero revision ([isZero]) is the legacy sentinel.
 */
data class ConfigRevision(
    val version: Long,
    val hash: String?,
    val algorithm: Int? = null,
) {

    /**
     * Server is newer unless it is the zero sentinel, has a lower version, carries the same hash
     * (blank counts as absent), or both sides name different hash algorithms, since hashes from
     * different algorithms cannot be compared.
     */
    fun isBehind(server: ConfigRevision): Boolean {
        if (server.isZero) return false
        if (server.version < version) return false
        if (server.normalizedHash == normalizedHash) return false
        val ls = algorithm
        val rs = server.algorithm
        if (ls != null && rs != null && ls != rs) return false
        return true
    }

    val isZero: Boolean get() = version == 0L && normalizedHash == null

    /**
     * Blank and null hashes are treated the same in comparisons and in isZero.
     */
    private val normalizedHash: String? get() = hash?.takeIf { it.isNotBlank() }

    @Throws(JSONException::class)
    fun toJson(): JSONObject = JSONObject().apply {
        put(KEY_VERSION, version)
        hash?.let { put(KEY_HASH, it) }
        algorithm?.let { put(KEY_ALGORITHM, it) }
    }

    companion object {
        private const val KEY_VERSION = "v"
        private const val KEY_HASH = "h"
        private const val KEY_ALGORITHM = "a"

        val LEGACY: ConfigRevision = ConfigRevision(version = 0L, hash = null)

        fun fromJson(json: JSONObject?): ConfigRevision? {
            json ?: return null
            val versionNumber = json.opt(KEY_VERSION) as? Number ?: return null
            // Accept only values that are exactly a non-negative Long; reject negatives and fractions.
            val version = try {
                // Going through the decimal string rejects fractions: 3.0 parses to 3, but 3.5
                // throws in longValueExact, as do values beyond the Long range.
                val decimal = versionNumber.toString().toBigDecimalOrNull() ?: return null
                val exact = decimal.longValueExact()
                if (exact < 0) return null
                exact
            } catch (e: ArithmeticException) {
                return null
            }
            val hash = (json.opt(KEY_HASH) as? String)?.takeIf { it.isNotBlank() }
            // Integral numbers only; a fractional algorithm such as 1.5 fails toIntOrNull and
            // becomes null.
            val algorithm = (json.opt(KEY_ALGORITHM) as? Number)?.toString()?.toIntOrNull()
            val revision = ConfigRevision(version = version, hash = hash, algorithm = algorithm)
            // Fully-zero revision is the legacy sentinel; treat as absent.
            return if (revision.isZero) null else revision
        }
    }
}
