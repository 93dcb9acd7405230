// Stand-in for the Moloco SDK's ANR sources: process-exit records and the scan watermark.
package com.moloco.sdk.internal.error.crash.anr

import java.io.InputStream

interface AnrExitInfoSource {
    fun getExitInfos(limit: Int): List<ExitInfo>

    class ExitInfo(
        val reason: Int,
        val timestamp: Long,
        val importance: Int,
        val description: String?,
        val traceStream: InputStream?,
    )
}

interface WatermarkStore {
    fun getWatermark(): Long

    fun setWatermark(value: Long)
}
