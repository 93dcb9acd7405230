/*
 * Turns an uncaught throwable, its thread and per-capture CrashMetadata into one CrashReport.
 * createReport walks the cause chain through causeChain and converts each stack through
 * toStackTrace and toStackFrames. It fills the app, device, OS, tags and extra fields straight
 * from the metadata. The tunables function is invoked on every causeChain and toStackFrames call,
 * so the depth and frame limits follow its current value.
 */
package com.moloco.sdk.internal.error.crash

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
import java.util.Collections
import java.util.IdentityHashMap
import java.util.Locale
import kotlin.math.min

/**
 * Builds a [CrashReport] by extracting identity and session data from [CrashMetadata] supplied per
 * capture.
 */
internal class CrashReportFactory2(
    private val tunables: () -> CrashReportingTunables,
) : CrashReportFactory {

    /**
     * Creates a [CrashReport] containing the exception cause chain, thread dump,
     * and crash context.
     */
    override fun createReport(
        throwable: Throwable,
        thread: Thread,
        metadata: CrashMetadata,
        timeMs: Long,
    ): CrashReport {
        val startNs = System.nanoTime()
        // causeChain lists the thrown throwable first, and reversing puts the root cause first.
        // For example, a RuntimeException wrapping an IOException becomes [IOException,
        // RuntimeException], and only the last entry, the thrown one, gets the
        // UncaughtExceptionHandler mechanism.
        val chain = causeChain(throwable).asReversed()
        // simpleName is empty for anonymous classes, so the full name is used instead. module is
        // the package part, e.g. java.io for java.io.IOException, and null for a class with no
        // package.
        val exceptions = chain.mapIndexed { index, t ->
            ExceptionEntry(
                type = t.javaClass.simpleName.ifEmpty { t.javaClass.name },
                module = t.javaClass.name.substringBeforeLast('.', "").ifEmpty { null },
                value = t.message,
                threadId = thread.id,
                mechanism = if (index == chain.lastIndex) Mechanism("UncaughtExceptionHandler", false) else null,
                stacktrace = toStackTrace(t.stackTrace),
            )
        }

        // Times only the exception conversion above; 2_500_000 ns gives 2.5, written later as 2.50
        // milliseconds.
        val durationMs = (System.nanoTime() - startNs) / 1_000_000.0

        // Integer division gives whole seconds, e.g. a timeMs of 12_999 becomes 12. eventId,
        // debugId and codeId come from three separate generate calls, and codeId keeps the first
        // 16 characters. The thread list holds only the crashing thread, with the thrown
        // throwable's stack.
        return CrashReport(
            eventId = CrashIdGenerator.generate(),
            timestamp = timeMs / 1000,
            sessionId = metadata.sessionId,
            session = SessionInfo(sid = metadata.sessionId),
            exception = ExceptionChain(exceptions),
            threadSet = ThreadList(
                listOf(
                    ThreadInfo(
                        id = thread.id,
                        crashed = true,
                        name = thread.name,
                        stacktrace = toStackTrace(throwable.stackTrace),
                    ),
                ),
            ),
            exceptionInfo = metadata.attachmentText?.takeIf { it.isNotBlank() }?.let {
                // Attached only when attachmentText is non-null and not blank; otherwise
                // exceptionInfo is null.
                ExceptionInfo(listOf(Attachment(value = it)))
            },
            context = CrashContext(
                app = AppInfo2(
                    bundleId = metadata.bundleId,
                    appName = metadata.appName,
                    appVersion = metadata.appVersion,
                    appBuild = metadata.appBuild,
                    executableName = metadata.appFlavor,
                ),
                device = DeviceInfo2(
                    manufacturer = metadata.manufacturer,
                    model = metadata.model,
                    architecture = metadata.architecture,
                    brand = metadata.brand,
                    numCpus = metadata.cpuCount,
                    memorySize = metadata.memoryMb,
                    rooted = metadata.isRooted,
                ),
                os = DeviceIds(
                    os = metadata.osVersion,
                    deviceId = metadata.deviceId,
                    apiLevel = metadata.apiLevel,
                ),
                locale = LocaleInfo(timezone = metadata.locale),
                macho = Fingerprint(
                    debugId = CrashIdGenerator.generate(),
                    codeId = CrashIdGenerator.generate().take(16),
                ),
            ),
            tags = linkedMapOf(
                "platform" to "android",
                "OS" to "Android ${metadata.osVersion}",
                "App" to metadata.appName,
                "AppVersion" to metadata.appVersion,
                "BundleID" to metadata.bundleId,
                "appVersionMismatch" to "false",
            ),
            extra = buildMap {
                // idfa is added whenever it is non-null, even if blank, while idfv is added only
                // when it is non-blank.
                metadata.idfa?.let { put("idfa", it) }
                metadata.idfv?.let { if (it.isNotBlank()) put("idfv", it) }
                put("regionFormat", metadata.regionFormat)
                put("lowPowerModeEnabled", metadata.lowPowerModeEnabled)
                put("pid", metadata.pid)
                // Locale.US keeps a dot as the decimal separator whatever the device locale.
                put("processingTime", "%.2f milliseconds".format(Locale.US, durationMs))
            },
        )
    }

    /**
     * Stops at a null cause, after maxCauseChainDepth entries, or at a throwable already seen; a
     * depth of 0 or less yields an empty list. With a depth of 2, A caused by B caused by C gives
     * [A, B].
     */
    internal fun causeChain(head: Throwable): List<Throwable> {
        val chain = mutableListOf<Throwable>()
        // Identity-based, so a cycle such as A caused by B caused by A stops after [A, B].
        val visited = Collections.newSetFromMap(IdentityHashMap<Throwable, Boolean>())
        var current: Throwable? = head
        val maxChainDepth = tunables().maxCauseChainDepth

        while (current != null && chain.size < maxChainDepth && visited.add(current)) {
            chain.add(current)
            current = current.cause
        }

        return chain
    }

    internal fun toStackFrames(elements: Array<StackTraceElement>): List<StackFrame> {
        // Keeps the first maxFramesPerStack elements, which are the innermost calls, and emits
        // them reversed so the crashing frame comes last. With 5 elements and a limit of 3,
        // indices 2, 1, 0 are output.
        val rawFrameCount = min(elements.size, tunables().maxFramesPerStack)

        val frames = ArrayList<StackFrame>(rawFrameCount)
        for (i in rawFrameCount - 1 downTo 0) {
            val element = elements[i]
            val className = element.className
            // Negative line numbers, which mark unknown or native lines, become null, and
            // nativeFrame is either true or null, never false.
            frames.add(
                StackFrame(
                    function = element.methodName,
                    module = className,
                    filename = element.fileName,
                    lineNo = element.lineNumber.takeIf { it >= 0 },
                    nativeFrame = element.isNativeMethod.takeIf { it },
                    inApp = CrashPackageFilter.isMolocoClass(className),
                ),
            )
        }
        return frames
    }

    internal fun toStackTrace(elements: Array<StackTraceElement>): StackTrace? {
        val frames = toStackFrames(elements)
        // No frames gives null rather than an empty StackTrace, e.g. for an empty stack or a frame
        // limit of 0.
        return if (frames.isEmpty()) null else StackTrace(frames)
    }
}
