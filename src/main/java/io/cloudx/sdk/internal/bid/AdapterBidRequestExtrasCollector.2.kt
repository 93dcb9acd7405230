package io.cloudx.sdk.internal.bid

import android.os.Bundle

/**
 * Copies string params with non-blank keys into a [Bundle] for adapter bid requests.
 */
internal fun Map<String, String>.toBundle(): Bundle =
    Bundle().apply {
        // Blank keys are dropped rather than stored; for a duplicate key the value put last wins.
        forEach { (key, value) -> if (key.isNotBlank()) putString(key, value) }
    }
