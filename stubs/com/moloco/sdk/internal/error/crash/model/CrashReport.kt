// Stand-in for the Moloco SDK's crash report model, its JSON form, the stored-row view and the
// ids and envelope used on upload.
package com.moloco.sdk.internal.error.crash.model

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class CrashReport(
    val eventId: String,
    val timestamp: Long,
    val sessionId: String,
    val session: SessionInfo,
    val exception: ExceptionChain,
    val threadSet: ThreadList,
    val exceptionInfo: ExceptionInfo?,
    val context: CrashContext,
    val tags: Map<String, String>,
    val extra: Map<String, Any?>,
)

class SessionInfo(val sid: String)
class ExceptionChain(val exceptions: List<ExceptionEntry>)
class ExceptionEntry(
    val type: String,
    val module: String? = null,
    val value: String?,
    val threadId: Long,
    val mechanism: Mechanism?,
    val stacktrace: StackTrace?,
)
class Mechanism(val type: String, val handled: Boolean)
class StackTrace(val frames: List<StackFrame>)
class StackFrame(
    val function: String,
    val module: String,
    val filename: String?,
    val lineNo: Int?,
    val nativeFrame: Boolean? = null,
    val inApp: Boolean,
)
class ThreadList(val threads: List<ThreadInfo>)
class ThreadInfo(val id: Long, val crashed: Boolean, val name: String, val stacktrace: StackTrace?)
class ExceptionInfo(val attachments: List<Attachment>)
class Attachment(val value: String)
class CrashContext(
    val app: AppInfo2,
    val device: DeviceInfo2,
    val os: DeviceIds,
    val locale: LocaleInfo,
    val macho: Fingerprint,
)
class AppInfo2(val bundleId: String, val appName: String, val appVersion: String, val appBuild: String, val executableName: String)
class DeviceInfo2(
    val manufacturer: String,
    val model: String,
    val architecture: String,
    val brand: String,
    val numCpus: Int,
    val memorySize: Long,
    val rooted: Boolean,
)
class DeviceIds(val os: String, val deviceId: String, val apiLevel: Int)
class LocaleInfo(val timezone: String)
class Fingerprint(val debugId: String, val codeId: String)

/** What the SDK knows about the app, device and session at capture time. */
class CrashMetadata(
    val sessionId: String,
    val attachmentText: String? = null,
    val bundleId: String,
    val appName: String,
    val appVersion: String,
    val appBuild: String,
    val appFlavor: String,
    val manufacturer: String,
    val model: String,
    val architecture: String,
    val brand: String,
    val cpuCount: Int,
    val memoryMb: Long,
    val isRooted: Boolean,
    val osVersion: String,
    val deviceId: String,
    val apiLevel: Int,
    val locale: String,
    val idfa: String? = null,
    val idfv: String? = null,
    val regionFormat: String,
    val lowPowerModeEnabled: Boolean,
    val pid: Int,
)

/** A stored report row as the delivery side sees it. */
data class CrashReportData(
    val id: Long,
    val eventId: String,
    val reportJson: String,
    val crashAppVersion: String,
    val reportingUrl: String,
    val timestamp: Long,
    val retryCount: Int,
    val lastAttemptTime: Long,
    val expiresAt: Long,
) {
    val rowId get() = id
    val url get() = reportingUrl
    val json get() = reportJson
    val appVersion get() = crashAppVersion
    val attemptCount get() = retryCount
    val notBeforeMs get() = lastAttemptTime
    val createdAtMs get() = expiresAt
    val kind get() = "event"
}

object CrashIdGenerator {
    /** A random 32-hex-digit id. */
    fun generate(): String = UUID.randomUUID().toString().replace("-", "")

    /** A fresh id for an upload made at [nowMs]. */
    fun newId(nowMs: Long): String = generate()

    /** The UTC ISO-8601 time of [timeMs]. */
    fun generateIdAt(timeMs: Long): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date(timeMs))

    /** An envelope: header line, item header line, then the item itself. */
    fun buildPayload(kind: String, newId: String, json: String): ByteArray {
        val item = json.replaceFirst(Regex("\"event_id\":\"[0-9a-f]*\""), "\"event_id\":\"$newId\"")
        val body = item.toByteArray(Charsets.UTF_8)
        val header = "{\"event_id\":\"$newId\"}\n{\"type\":\"$kind\",\"length\":${body.size}}\n"
        return header.toByteArray(Charsets.UTF_8) + body
    }
}

object CrashReportSerializer {
    fun serialize(report: CrashReport): String = buildJsonObject {
        put("event_id", report.eventId)
        put("timestamp", report.timestamp)
        put("platform", "java")
        put("user", buildJsonObject { put("id", report.sessionId) })
        put("session", buildJsonObject { put("sid", report.session.sid) })
        put("exception", buildJsonObject {
            put("values", buildJsonArray {
                report.exception.exceptions.forEach { e ->
                    add(buildJsonObject {
                        put("type", e.type)
                        put("module", e.module)
                        put("value", e.value)
                        put("thread_id", e.threadId)
                        e.mechanism?.let { put("mechanism", buildJsonObject { put("type", it.type); put("handled", it.handled) }) }
                        e.stacktrace?.let { put("stacktrace", it.toJson()) }
                    })
                }
            })
        })
        put("threads", buildJsonObject {
            put("values", buildJsonArray {
                report.threadSet.threads.forEach { t ->
                    add(buildJsonObject {
                        put("id", t.id)
                        put("crashed", t.crashed)
                        put("name", t.name)
                        t.stacktrace?.let { put("stacktrace", it.toJson()) }
                    })
                }
            })
        })
        report.exceptionInfo?.let { info ->
            put("attachments", buildJsonArray { info.attachments.forEach { add(JsonPrimitive(it.value)) } })
        }
        val c = report.context
        put("contexts", buildJsonObject {
            put("app", buildJsonObject {
                put("app_identifier", c.app.bundleId); put("app_name", c.app.appName)
                put("app_version", c.app.appVersion); put("app_build", c.app.appBuild)
                put("executable", c.app.executableName)
            })
            put("device", buildJsonObject {
                put("manufacturer", c.device.manufacturer); put("model", c.device.model)
                put("arch", c.device.architecture); put("brand", c.device.brand)
                put("processor_count", c.device.numCpus); put("memory_size", c.device.memorySize)
                put("rooted", c.device.rooted)
            })
            put("os", buildJsonObject {
                put("name", "Android"); put("version", c.os.os)
                put("device_id", c.os.deviceId); put("api_level", c.os.apiLevel)
            })
            put("culture", buildJsonObject { put("timezone", c.locale.timezone) })
            put("debug_meta", buildJsonObject { put("debug_id", c.macho.debugId); put("code_id", c.macho.codeId) })
        })
        put("tags", JsonObject(report.tags.mapValues { JsonPrimitive(it.value) }))
        put("extra", JsonObject(report.extra.mapValues { it.value.toJson() }))
    }.toString()

    private fun StackTrace.toJson() = buildJsonObject {
        put("frames", buildJsonArray {
            frames.forEach { f ->
                add(buildJsonObject {
                    put("function", f.function); put("module", f.module); put("filename", f.filename)
                    put("lineno", f.lineNo); f.nativeFrame?.let { put("native", it) }; put("in_app", f.inApp)
                })
            }
        })
    }

    private fun Any?.toJson(): JsonElement = when (this) {
        null -> JsonNull
        is Boolean -> JsonPrimitive(this)
        is Number -> JsonPrimitive(this)
        else -> JsonPrimitive(toString())
    }
}
