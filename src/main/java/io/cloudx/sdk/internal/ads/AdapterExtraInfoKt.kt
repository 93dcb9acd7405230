package io.cloudx.sdk.internal.ads

import android.os.Bundle

/**
 * Returns an independent copy so later writes to either bundle do not affect the other; null stays
 * null.
 */
internal fun Bundle?.copyExtraInfo(): Bundle? = this?.let { Bundle(it) }

/**
 * Overlays an adapter event bundle onto a pre-load bundle. Event values win on the same key.
 * Returns the same instance when only one side is present.
 */
internal fun Bundle?.mergeEventExtraInfo(eventExtraInfo: Bundle?): Bundle? = when {
    // With only one side present, that same instance is returned, so callers must not mutate it
    // assuming a copy.
    this == null -> eventExtraInfo
    eventExtraInfo == null -> this
    else -> Bundle(this).apply { putAll(eventExtraInfo) }
}
