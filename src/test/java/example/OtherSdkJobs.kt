/*
 * Shared helpers for the tests and example jobs that drive the crash reporter and the capability
 * checks. They provide a local HTTP endpoint that records uploads, a synchronous test WorkManager,
 * a reporter configured for a given URL, a way to crash a thread into that reporter, and a way to
 * release the scheduled upload work. The crash flow needs this order: initWorkManager,
 * crashReporter, then crashOnThread, which stores a row and schedules upload work named after its
 * event id. After that, pending reads the rows and runUploadWork lets the work run and waits for
 * it to finish.
 */
package example

import android.content.Context
import org.robolectric.RuntimeEnvironment
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.moloco.sdk.ConfigSnapshot2
import com.moloco.sdk.internal.configs.ReportingConfig
import com.moloco.sdk.internal.error.crash.CrashReporterImpl
import com.moloco.sdk.internal.error.crash.data.CrashReportDataSource
import com.moloco.sdk.internal.error.crash.delivery.CrashReportDeliveryModule
import com.moloco.sdk.internal.services.config.ConfigStoreImpl
import com.sun.net.httpserver.HttpServer
import com.unity3d.ads.core.domain.capability.AndroidGatherQuickCapabilities
import com.unity3d.ads.core.domain.capability.ClassPresenceCapabilitiesChecker
import com.unity3d.ads.core.domain.capability.WorkManagerCapabilitiesChecker
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import quasavel.v1.InitializationRequestOuterClass.QuickCapabilities

/**
 * The other SDKs' pieces: the Moloco crash path (reporter, Room store, WorkManager upload) and the
 * Unity capability checks.
 */
object OtherSdkJobs {

    /** A crash-envelope endpoint on 127.0.0.1 that keeps every request it receives. */
    class UploadEndpoint(private val status: Int = 200) : AutoCloseable {
        /**
         * One captured request: each header's values joined into one string, and the body after
         * any gzip decoding.
         */
        class Received(val headers: Map<String, String>, val body: String)

        /**
         * Copy-on-write, because the server's handler thread adds to the list while the test
         * thread reads it.
         */
        val received = CopyOnWriteArrayList<Received>()
        /**
         * Port 0 lets the system pick a free port, which url reads back. A backlog of 0 means the
         * system default.
         */
        private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                val raw = ex.requestBody.readBytes()
                // Gzip bodies are inflated so received holds readable text; any other body is kept
                // as sent.
                val gzip = ex.requestHeaders.getFirst("Content-Encoding") == "gzip"
                val body = if (gzip) GZIPInputStream(raw.inputStream()).readBytes() else raw
                received.add(Received(ex.requestHeaders.mapValues { it.value.joinToString() }, String(body)))
                // Length -1 sends the fixed status with no body, for example 429 in the rate-limit
                // test.
                ex.sendResponseHeaders(status, -1)
                ex.close()
            }
            start()
        }
        val url = "http://127.0.0.1:${server.address.port}/api/1/envelope/"

        override fun close() = server.stop(0)
    }

    /** WorkManager as the app would have it, running enqueued work on the calling thread. */
    fun initWorkManager(context: Context) {
        // Must run before anything calls WorkManager.getInstance for this context, since later
        // calls get the instance this installs.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
    }

    /** The crash reporter with a config that points reporting at [endpoint]. */
    fun crashReporter(context: Context, endpoint: String): CrashReporterImpl {
        val store = ConfigStoreImpl()
        // Every reporting flag in the config is switched on, with endpoint as the target; stored
        // rows keep this endpoint as reportingUrl.
        store.applyConfig(
            ConfigSnapshot2(
                reportingConfig = ReportingConfig(
                    enabled = true,
                    endpoint = endpoint,
                    collectionEnabled = true,
                    reportingAllowed = true,
                ),
            ),
        )
        return CrashReporterImpl(context, store)
    }

    /** Throws [error] on a thread of its own whose uncaught-exception handler is the reporter. */
    fun crashOnThread(reporter: CrashReporterImpl, error: Throwable) {
        val thread = Thread({ throw error }, "game-worker")
        // The handler is set before start, and join waits until the thread has died, so the
        // handler has returned before this method does.
        thread.setUncaughtExceptionHandler { _, e -> reporter.recordCrash(e) }
        thread.start()
        thread.join()
    }

    fun pending(repository: CrashReportDataSource) =
        runBlocking(Dispatchers.IO) { repository.getPendingReports(System.currentTimeMillis()) }

    /** Lets the scheduled upload work for [eventId] run (its network constraint is met). */
    fun runUploadWork(context: Context, eventId: String): WorkInfo {
        val wm = WorkManager.getInstance(context)
        // The unique work name comes from the event id; single() fails if there is no such work or
        // more than one.
        val name = "moloco_crash_report_$eventId"
        val work = wm.getWorkInfosForUniqueWork(name).get().single()
        // Marks the constraints of the work as met, such as the network constraint, so the work
        // can run.
        WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(work.id)
        var info = work
        // waitFor pumps the main looper until the work is finished (succeeded, failed or
        // cancelled), or fails after its default 15 seconds.
        waitFor("upload work") {
            info = wm.getWorkInfoById(work.id).get()!!
            info.state.isFinished
        }
        return info
    }

    fun molocoCrash() {
        val context = RuntimeEnvironment.getApplication()
        initWorkManager(context)
        UploadEndpoint().use { endpoint ->
            val reportUrl = arg("endpoint", endpoint.url)
            say("crash endpoint: $reportUrl")
            val reporter = crashReporter(context, reportUrl)
            // A two-level chain, so the upload shows both the thrown exception and its cause.
            val error = IllegalStateException(
                arg("message", "level data missing"),
                java.io.FileNotFoundException("levels/7.json"),
            )
            crashOnThread(reporter, error)
            val repository = CrashReportDeliveryModule.createRepository(context)
            val rows = pending(repository)
            say("stored rows: ${rows.size}")
            rows.forEach { row ->
                say("row id=${row.id} event=${row.eventId} appVersion='${row.crashAppVersion}' url=${row.reportingUrl}")
                say("row json: ${row.reportJson.take(400)}…")
            }
            // Only the last listed row is uploaded; with no rows, the job prints a note and
            // returns.
            val row = rows.lastOrNull() ?: return say("nothing stored")
            val info = runUploadWork(context, row.eventId)
            say("worker finished: ${info.state}")
            endpoint.received.forEach { r ->
                say("endpoint received: Content-Type=${r.headers["Content-type"]} Content-Encoding=${r.headers["Content-encoding"]}")
                r.body.lines().forEach { say("  ${it.take(400)}") }
            }
            if (endpoint.received.isEmpty()) say("endpoint received nothing")
            // After a 200 reply the uploaded row is removed, so this count drops by one.
            say("stored rows after upload: ${pending(repository).size}")
        }
    }

    fun gatherCapabilities(context: Context): QuickCapabilities.Android =
        AndroidGatherQuickCapabilities(
            listOf(ClassPresenceCapabilitiesChecker(), WorkManagerCapabilitiesChecker(context)),
        ).invoke()

    fun unityCapabilities() {
        val context = RuntimeEnvironment.getApplication()
        val android = gatherCapabilities(context)
        say("capabilities: ${android.capabilitiesList.size}")
        android.capabilitiesList.forEach { say("  $it") }
    }
}
