/*
 * Turns system process-exit records with the ANR reason into crash reports and stores them.
 * scanForAnrs wraps persistRecords, which filters and orders the records, calls buildReport for
 * each one, inserts the result through the data source and then saves the watermark. buildReport
 * reads the record's trace and parses its threads. It keeps only ANRs whose main thread contains
 * SDK frames, then assembles the exception, thread list, app and device context, tags and extras
 * from the metadata, with buildStackTrace converting parsed frames. The tunables supplier is
 * called each time a limit is needed, so limits can differ between scans.
 */
package com.moloco.sdk.internal.error.crash.anr

import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.internal.error.crash.CrashPackageFilter
import com.moloco.sdk.internal.error.crash.CrashReportingMetrics
import com.moloco.sdk.internal.error.crash.CrashReportingTunables
import com.moloco.sdk.internal.error.crash.data.CrashReportDataSource
import com.moloco.sdk.internal.error.crash.model.AppInfo2
import com.moloco.sdk.internal.error.crash.model.Attachment
import com.moloco.sdk.internal.error.crash.model.CrashContext
import com.moloco.sdk.internal.error.crash.model.CrashIdGenerator
import com.moloco.sdk.internal.error.crash.model.CrashMetadata
import com.moloco.sdk.internal.error.crash.model.CrashReport
import com.moloco.sdk.internal.error.crash.model.DeviceIds
import com.moloco.sdk.internal.error.crash.model.DeviceInfo2
import com.moloco.sdk.internal.error.crash.model.ExceptionChain
import com.moloco.sdk.internal.error.crash.model.ExceptionEntry
import com.moloco.sdk.internal.error.crash.model.ExceptionInfo
import com.moloco.sdk.internal.error.crash.model.Fingerprint
import com.moloco.sdk.internal.error.crash.model.LocaleInfo
import com.moloco.sdk.internal.error.crash.model.Mechanism
import com.moloco.sdk.internal.error.crash.model.SessionInfo
import com.moloco.sdk.internal.error.crash.model.StackFrame
import com.moloco.sdk.internal.error.crash.model.StackTrace
import com.moloco.sdk.internal.error.crash.model.ThreadInfo
import com.moloco.sdk.internal.error.crash.model.ThreadList

/**
 * Detects Application Not Responding (ANR) events by scanning the system's
 * ApplicationExitInfo records for reason == REASON_ANR.
 *
 * For each new ANR record:
 *  1. Read the historical thread trace from the record's trace stream.
 *  2. Parse out the main thread.
 *  3. Build a [CrashReport] in the same shape as regular crashes (stack trace,
 *     device info, app info, sessionId), tagged with mechanism.type "AppExitInfo"
 *     and mechanism.handled = false.
 *  4. Persist via [CrashReportDataSource.insertReport].
 *
 * Watermark: the latest processed ANR timestamp is kept in a [WatermarkStore]
 * so re-launching the process does not re-emit old ANRs.
 *
 * Failure mode: any exception is swallowed, logged and recorded as a metric.
 */
internal class ExitInfoAnrReporter(
    private val exitInfoSource: AnrExitInfoSource,
    private val watermarkStore: WatermarkStore,
    private val traceParser: ThreadDumpParser,
    private val repository: CrashReportDataSource,
    private val metrics: CrashReportingMetrics,
    private val nowMillis: () -> Long = System::currentTimeMillis,
    private val tunables: () -> CrashReportingTunables = { CrashReportingTunables.getDefault() },
) {

    /** Most recent scan outcome. */
    @Volatile
    private var lastStatus: String? = null

    /**
     * Scans for new ANRs and persists any reports built. Returns the number of
     * reports persisted.
     */
    fun scanForAnrs(
        metadata: CrashMetadata,
        reportingUrl: String,
        onPersisted: (reportDbId: Long, reportId: String) -> Unit,
    ): Int = runCatching {
        // Any exception from reading, parsing, inserting or the onPersisted callback lands in
        // getOrElse. The watermark is written only after the loop, so a throw leaves the stored
        // value where it was before the scan.
        persistRecords(metadata, reportingUrl, onPersisted)
    }.getOrElse { error ->
        MolocoLogger.error(tag = "AppExitInfoAnrReporter", msg = "ANR scan failed", e = error)
        lastStatus = "failed: ${error.javaClass.simpleName}"
        metrics.recordInternalError("anr_reporter")
        // The result here is 0 no matter how many inserts happened earlier in the same scan.
        0
    }

    private fun persistRecords(
        metadata: CrashMetadata,
        reportingUrl: String,
        onPersisted: (Long, String) -> Unit,
    ): Int {
        val nowMs = nowMillis()
        // Read once so every filter compares against the same value; newWatermark then moves only
        // to timestamps of records handled in the loop.
        val watermarkAtStart = watermarkStore.getWatermark()
        var newWatermark = watermarkAtStart
        // Keeps records that are ANRs, strictly newer than the watermark and younger than
        // MAX_AGE_MS, oldest first. For example, with watermark 1000 and records at 900, 1500 and
        // 2000, only 1500 and 2000 remain. The ascending order lets newWatermark end at the last
        // record handled.
        val records = exitInfoSource.getExitInfos(MAX_EVENTS)
            .filter { it.reason == REASON_ANR }
            .filter { it.timestamp > watermarkAtStart }
            .filter { it.timestamp > nowMs - MAX_AGE_MS }
            .sortedBy { it.timestamp }

        if (records.isEmpty()) {
            // Nothing to process, so the stored watermark is left untouched.
            lastStatus = "found=0 persisted=0"
            return 0
        }

        var persisted = 0
        for (record in records) {
            val report = buildReport(record, metadata)
            if (report == null) {
                // Couldn't build (trace missing / main thread not found / filtered
                // out). Still advance the watermark past this record so we don't
                // retry every launch.
                newWatermark = record.timestamp
                continue
            }
            metrics.recordAnrDetected()
            // The cap is checked after building the report and counting it as detected. Records
            // past the cap therefore still increment the detected metric and still have their
            // trace read.
            if (persisted >= tunables().maxAnrsPerScan) {
                // Cap reached: drop remaining records without inserting. The
                // watermark still advances so they don't linger.
                newWatermark = record.timestamp
                continue
            }
            // A null id stops the loop. newWatermark stays at the last record handled, so this
            // record and later ones pass the watermark filter again on the next scan.
            val dbId = repository.insertReport(
                report,
                metadata.appVersion,
                reportingUrl,
                nowMs,
            ) ?: break
            // Called once per inserted report, in ascending timestamp order.
            onPersisted(dbId, report.eventId)
            persisted++
            newWatermark = record.timestamp
        }
        // Written even when only skipped or capped records moved newWatermark forward.
        watermarkStore.setWatermark(newWatermark)
        lastStatus = "found=${records.size} persisted=$persisted"
        return persisted
    }

    private fun buildReport(
        record: AnrExitInfoSource.ExitInfo,
        metadata: CrashMetadata,
    ): CrashReport? {
        // The whole trace is read into memory as UTF-8 and the stream is closed by use. A record
        // without a trace stream yields no report.
        val raw = record.traceStream?.use { it.readBytes().toString(Charsets.UTF_8) } ?: return null

        val allThreads = traceParser.parse(raw)
        // No recognizable main thread means no report; the caller still advances the watermark
        // past this record.
        val mainThread = traceParser.findMainThread(allThreads) ?: return null

        // Only report ANRs whose main thread has SDK frames.
        val isSdkAttributed = mainThread.frames.any { CrashPackageFilter.isMolocoClass(it.className) }
        if (!isSdkAttributed) return null

        // crashWindow is derived from the ANR's own timestamp, while the event id comes from a
        // separate generate call.
        val crashWindow = CrashIdGenerator.generateIdAt(record.timestamp)
        val id = CrashIdGenerator.generate()
        // Unix seconds from the millisecond ANR timestamp.
        val timestamp = record.timestamp / 1000
        val sessionId = metadata.sessionId

        val sessionInfo = SessionInfo(sid = sessionId)

        // The exception's thread id is the main thread's, matching the one thread marked crashed
        // in threadList.
        val exceptionEntry = ExceptionEntry(
            type = "ApplicationNotResponding",
            value = record.description ?: "Application Not Responding",
            mechanism = Mechanism(type = "AppExitInfo", handled = false),
            threadId = mainThread.threadId,
            stacktrace = buildStackTrace(mainThread),
        )
        val threadList = run {
            // Identity comparison drops exactly the main-thread object; threads with no frames are
            // omitted.
            val otherThreads = allThreads.filter { it !== mainThread && it.frames.isNotEmpty() }
            // Main thread goes first, so the maxThreadsPerAnr cut keeps it whenever the limit is
            // at least 1. For example, a limit of 3 with 5 other threads keeps main plus the first
            // two others in parse order.
            val ordered = buildList {
                add(mainThread)
                addAll(otherThreads)
            }.take(tunables().maxThreadsPerAnr)
            ThreadList(
                ordered.map { t ->
                    ThreadInfo(
                        id = t.threadId,
                        crashed = t === mainThread,
                        name = t.name,
                        stacktrace = buildStackTrace(t),
                    )
                }
            )
        }

        // Attachment text that is null or blank produces no exceptionInfo at all.
        val exceptionInfo = metadata.attachmentText?.takeIf { it.isNotBlank() }?.let {
            ExceptionInfo(attachments = listOf(Attachment(value = it)))
        }

        val appInfo = AppInfo2(
            bundleId = metadata.bundleId,
            appName = metadata.appName,
            appVersion = metadata.appVersion,
            appBuild = metadata.appBuild,
            executableName = metadata.appFlavor,
        )
        val deviceInfo = DeviceInfo2(
            manufacturer = metadata.manufacturer,
            model = metadata.model,
            architecture = metadata.architecture,
            brand = metadata.brand,
            numCpus = metadata.cpuCount,
            memorySize = metadata.memoryMb,
            rooted = metadata.isRooted,
        )
        val deviceIds = DeviceIds(
            os = metadata.osVersion,
            deviceId = metadata.deviceId,
            apiLevel = metadata.apiLevel,
        )
        val localeInfo = LocaleInfo(
            timezone = metadata.locale,
        )
        val fingerprint = Fingerprint(
            debugId = CrashIdGenerator.generate(),
            codeId = CrashIdGenerator.generate().take(16),
        )
        val crashContext = CrashContext(
            app = appInfo,
            device = deviceInfo,
            os = deviceIds,
            locale = localeInfo,
            macho = fingerprint,
        )

        // linkedMapOf keeps the tags in insertion order.
        val tags = linkedMapOf(
            "platform" to "android",
            "OS" to "Android ${metadata.osVersion}",
            "App" to metadata.appName,
            "AppVersion" to metadata.appVersion,
            "BundleID" to metadata.bundleId,
            "appVersionMismatch" to "false",
        )

        // idfa is added when non-null and idfv only when non-blank. The remaining keys are always
        // present, though their values may be null.
        val customAttributes = buildMap<String, Any?> {
            metadata.idfa?.let { put("idfa", it) }
            metadata.idfv?.takeIf { it.isNotBlank() }?.let { put("idfv", it) }
            put("regionFormat", metadata.regionFormat)
            put("lowPowerModeEnabled", metadata.lowPowerModeEnabled)
            put("pid", metadata.pid)
            put("crashWindowBegin", crashWindow)
            put("crashWindowEnd", crashWindow)
            put("anrForeground", (record.importance <= 100).toString())
        }

        return CrashReport(
            eventId = id,
            timestamp = timestamp,
            sessionId = sessionId,
            session = sessionInfo,
            exception = ExceptionChain(exceptions = listOf(exceptionEntry)),
            threadSet = threadList,
            exceptionInfo = exceptionInfo,
            context = crashContext,
            tags = tags,
            extra = customAttributes,
        )
    }

    private fun buildStackTrace(thread: ThreadDumpParser.ThreadInfo): StackTrace {
        // Frames are converted, reversed, then cut to the last maxFramesPerStack, which keeps the
        // first N frames of the parsed order. For parsed [a, b, c, d] and a limit of 2: reversed
        // gives [d, c, b, a], and [b, a] is kept.
        val frames = thread.frames.map { f ->
            StackFrame(
                function = f.methodName,
                module = f.className,
                filename = f.fileName,
                lineNo = f.lineNumber,
                inApp = CrashPackageFilter.isMolocoClass(f.className),
            )
        }.reversed().takeLast(tunables().maxFramesPerStack)
        return StackTrace(frames)
    }

    companion object {
        /**
         * Upper bound on records requested from the exit-info source per scan.
         */
        private const val MAX_EVENTS = 16
        private const val REASON_ANR = 6
        private const val MAX_AGE_MS = 90L * 24 * 60 * 60 * 1000  // 90 days
    }
}
