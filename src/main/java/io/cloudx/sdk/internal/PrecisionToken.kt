package io.cloudx.sdk.internal

import android.os.Bundle

/**
 * Precision token of a Google paid-event bundle: its precisionType (0 unknown, 1 estimated,
 * 2 publisher provided, 3 precise) as a CloudXRevenuePrecision name; null when absent.
 */
internal fun Bundle.toPrecisionToken(): String? = if (!containsKey("precisionType")) {
    // A missing key, as opposed to a precisionType of 0, gives null.
    null
} else {
    // 0 and any unlisted value map to "undefined". A non-int value reads as 0.
    when (getInt("precisionType")) {
        1 -> "estimated"
        2 -> "publisher_defined"
        3 -> "exact"
        else -> "undefined"
    }
}
