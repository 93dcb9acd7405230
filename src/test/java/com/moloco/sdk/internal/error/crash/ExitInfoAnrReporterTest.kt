/*
 * Adds three process-exit records to the shadow ActivityManager and runs the ANR reporter over
 * them twice, with one watermark store. Of the three records, only one is both an ANR and has an
 * SDK frame on top of its main thread, and the test expects exactly that one to be stored. The
 * second scan returns 0, because the watermark saved by the first scan keeps any exit from being
 * stored again. The stored row's event id must match the id handed to the persist callback, and
 * its JSON must name the ANR type and foreground state.
 */
package com.moloco.sdk.internal.error.crash

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import com.moloco.sdk.acm.recorder.MetricsRecorder
import com.moloco.sdk.internal.error.crash.anr.ExitInfoAnrReporter
import com.moloco.sdk.internal.error.crash.anr.ExitInfoReader
import com.moloco.sdk.internal.error.crash.anr.SharedPrefsWatermarkStore
import com.moloco.sdk.internal.error.crash.anr.ThreadDumpParser
import com.moloco.sdk.internal.error.crash.delivery.CrashReportDeliveryModule
import example.OtherSdkJobs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder

@RunWith(RobolectricTestRunner::class)
class ExitInfoAnrReporterTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = resetCrashDb()

    /**
     * Importance 100 is ActivityManager's foreground importance; the stored report turns it into
     * anrForeground "true".
     */
    private fun exit(reason: Int, timestamp: Long, mainFrame: String) {
        // A minimal trace that ThreadDumpParser can read: a thread named "main" whose top frame is
        // mainFrame, above a Looper frame.
        val dump = "\"main\" prio=5 tid=1 Blocked\n  at $mainFrame(X.kt:7)\n  at android.os.Looper.loop(Looper.java:1)\n"
        shadowOf(context.getSystemService(ActivityManager::class.java)).addApplicationExitInfo(
            ApplicationExitInfoBuilder.newBuilder()
                .setReason(reason)
                .setTimestamp(timestamp)
                .setImportance(100)
                .setDescription("Input dispatching timed out")
                .setTraceInputStream(dump.byteInputStream())
                .build(),
        )
    }

    @Test
    fun storesOnlyNewSdkAttributedAnrsOnce() {
        val now = System.currentTimeMillis()
        exit(ApplicationExitInfo.REASON_ANR, now - 3_000, "com.moloco.sdk.internal.Net.fetch")
        exit(ApplicationExitInfo.REASON_ANR, now - 2_000, "com.example.game.Level.load")
        exit(ApplicationExitInfo.REASON_CRASH, now - 1_000, "com.moloco.sdk.internal.Net.fetch")
        val repository = CrashReportDeliveryModule.createRepository(context)
        val reporter = ExitInfoAnrReporter(
            ExitInfoReader(context),
            SharedPrefsWatermarkStore(context),
            ThreadDumpParser(),
            repository,
            CrashReportingMetrics(MetricsRecorder.instance),
        )
        val metadata = CrashReporterImpl.metadata(context, "session-1")
        val persisted = mutableListOf<String>()

        // Both scans read the same SharedPreferences-backed watermark through the same context,
        // and the lambda records each event id that a scan persists.
        val first = runBlocking(Dispatchers.IO) { reporter.scanForAnrs(metadata, "http://127.0.0.1/e") { _, id -> persisted += id } }
        val second = runBlocking(Dispatchers.IO) { reporter.scanForAnrs(metadata, "http://127.0.0.1/e") { _, id -> persisted += id } }

        assertEquals(1, first)
        assertEquals(0, second)
        val row = OtherSdkJobs.pending(repository).single()
        assertEquals(persisted.single(), row.eventId)
        assertTrue(row.reportJson.contains("\"type\":\"ApplicationNotResponding\""))
        // Both flags are JSON strings inside reportJson, so they are matched as text.
        assertTrue(row.reportJson.contains("\"anrForeground\":\"true\""))
    }
}
