package io.cloudx.sdk.internal.util

/** Wall-clock time in milliseconds since the Unix epoch (UTC). */
internal fun utcNowEpochMillis(): Long = System.currentTimeMillis()

/** 1 for true, 0 for false (OpenRTB flags). */
internal fun Boolean.toInt(): Int = if (this) 1 else 0
