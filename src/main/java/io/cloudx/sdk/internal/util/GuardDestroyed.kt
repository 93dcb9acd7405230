package io.cloudx.sdk.internal.util

import io.cloudx.sdk.CloudXLogger

/** True (after a warning) when [method] is called on an object already destroyed. */
internal fun guardDestroyed(isDestroyed: Boolean, logger: CloudXLogger, method: String): Boolean {
    // The flag is returned unchanged, so callers can write an early return on true.
    if (isDestroyed) logger.w("$method() called after destroy()")
    return isDestroyed
}
