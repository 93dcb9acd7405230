/*
 * Runs the crash path end to end under Robolectric. A crash thrown on a worker thread is recorded
 * into the crash database, the scheduled upload work is released against a local HTTP endpoint,
 * and the test checks what arrived and what is still stored. setUp clears the database singleton
 * and installs the synchronous test WorkManager that runUploadWork relies on. The three cases
 * cover a cause chain, a report labelled with an older app version, and a 429 reply that keeps the
 * row.
 */
package com.moloco.sdk.internal.error.crash

import example.OtherSdkJobs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MolocoCrashJobTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        resetCrashDb()
        // This must run before any crash is recorded, because recording schedules the unique
        // upload work that runUploadWork later finds by name.
        OtherSdkJobs.initWorkManager(context)
    }

    @Test
    fun thrownExceptionIsStoredThenUploadedByTheWorkerAndRemoved() {
        OtherSdkJobs.UploadEndpoint().use { endpoint ->
            val reporter = OtherSdkJobs.crashReporter(context, endpoint.url)
            OtherSdkJobs.crashOnThread(reporter, IllegalStateException("boom", IllegalArgumentException("root")))
            val repository = com.moloco.sdk.internal.error.crash.delivery.CrashReportDeliveryModule.createRepository(context)
            // Exactly one row must be pending, and it keeps the endpoint that the config pointed
            // reporting at.
            val row = OtherSdkJobs.pending(repository).single()
            assertEquals(endpoint.url, row.reportingUrl)

            OtherSdkJobs.runUploadWork(context, row.eventId)

            // The body is line-based: the second line is the event header and the third is the
            // event item.
            val body = endpoint.received.single().body.lines()
            assertTrue(body[1], body[1].startsWith("{\"type\":\"event\""))
            // Innermost cause first, the thrown exception last and tagged with the handler.
            val item = body[2]
            // indexOf gives -1 when a name is absent, so the range from 0 until the second index
            // checks at once that the cause is present and that it comes before
            // IllegalStateException.
            assertTrue(item.indexOf("\"IllegalArgumentException\"") in 0 until item.indexOf("\"IllegalStateException\""))
            assertTrue(item.contains("\"UncaughtExceptionHandler\""))
            // After a 200 reply the row is gone, so nothing remains pending.
            assertTrue(OtherSdkJobs.pending(repository).isEmpty())
        }
    }

    @Test
    fun reportFromAnOlderAppVersionIsLabelledOnUpload() {
        val packageInfo = shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName)
        // The version name is changed through the shadow's mutable package info, so the crash is
        // recorded under "1.0" and then uploaded while the app reports "2.0".
        packageInfo.versionName = "1.0"
        OtherSdkJobs.UploadEndpoint().use { endpoint ->
            OtherSdkJobs.crashOnThread(OtherSdkJobs.crashReporter(context, endpoint.url), RuntimeException("x"))
            val repository = com.moloco.sdk.internal.error.crash.delivery.CrashReportDeliveryModule.createRepository(context)
            val row = OtherSdkJobs.pending(repository).single()
            assertEquals("1.0", row.crashAppVersion)
            packageInfo.versionName = "2.0"

            OtherSdkJobs.runUploadWork(context, row.eventId)

            val item = endpoint.received.single().body.lines()[2]
            // The item carries both the mismatch flag and the older version, each as a string.
            assertTrue(item, item.contains("\"appVersionMismatch\":\"true\""))
            assertTrue(item, item.contains("\"crashFromOlderAppVersion\":\"1.0\""))
        }
    }

    @Test
    fun rateLimitedUploadKeepsTheRowUntilTheServersTime() {
        // The endpoint answers every request with 429 and sends no Retry-After header.
        OtherSdkJobs.UploadEndpoint(status = 429).use { endpoint ->
            val reporter = OtherSdkJobs.crashReporter(context, endpoint.url)
            OtherSdkJobs.crashOnThread(reporter, RuntimeException("x"))
            val repository = com.moloco.sdk.internal.error.crash.delivery.CrashReportDeliveryModule.createRepository(context)
            val row = OtherSdkJobs.pending(repository).single()
            // before is read ahead of the upload, so before plus 60,000 ms is a lower bound
            // whatever the sender's own clock read was.
            val before = System.currentTimeMillis()

            OtherSdkJobs.runUploadWork(context, row.eventId)

            // No Retry-After header: the sender waits one minute and consumes no attempt.
            val kept = OtherSdkJobs.pending(repository).single()
            assertEquals(0, kept.attemptCount)
            assertTrue(kept.notBeforeMs >= before + 60_000L)
        }
    }
}
