/*
 * Holds remote-log settings: minimum level, message prefix filters, and optional time and entry
 * limits.
 */
package io.cloudx.sdk.internal.remotelog

import io.cloudx.sdk.CloudXLogLevel

internal data class RemoteLogConfig(
    val minLevel: CloudXLogLevel,
    val messageFilters: List<String> = emptyList(),
    val durationSeconds: Long? = null,
    val maxEntries: Int? = null,
)
