package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.bid.coercePubBidRequestExtra
import java.util.concurrent.ConcurrentHashMap

/**
 * Accumulates local publisher-configurable extra parameters for bid request.
 */
internal class PubBidRequestExtras
{
    private val logger = CXLogger.forComponent("PubBidRequestExtras")
    // Concurrent map, so set and snapshot may be called from different threads without outside
    // locking.
    private val map = ConcurrentHashMap<String, Any>()

    /**
     * Set a local extra parameter.
     *
     * - `null` value REMOVES the key.
     * - Empty or blank key: ignored + logged warning.
     * - Value that cannot be coerced: ignored.
     */
    fun set(key: String, value: Any?)
    {
        // Blank covers empty and whitespace-only keys, so "" and "  " are both dropped here.
        if (key.isBlank())
        {
            logger.w("Ignoring local extra parameter with empty key")
            return
        }
        // Checked before coercion, so null always deletes and is never stored.
        if (value == null)
        {
            map.remove(key)
            return
        }
        // Coerce + validate the value; rejected values are not stored.
        val coerced = coercePubBidRequestExtra(key, value, logger) ?: return
        // A repeated key overwrites its earlier value.
        map[key] = coerced
    }

    /**
     * Copy of the currently-set extras.
     */
    fun snapshot(): Map<String, Any> = HashMap(map)
}
