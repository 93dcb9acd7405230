/*
 * Validates the mediator section of a config JSON in two steps: parseMediators reads the top-level
 * mediator definitions, and parseLoadPlan then checks every load plan entry against that list, so
 * the first result must be passed into the second. Small require and optional helpers either
 * return a typed value or throw InvalidMediatorConfigException with a path-style message such as
 * loadPlan.groups[0].mediators[1].mediatorName. Both entry points catch any exception, log its
 * message and return null, so a single bad field discards that whole section rather than keeping a
 * partial result.
 */
package io.cloudx.sdk.internal.config

import android.os.Bundle
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.toBundle
import org.json.JSONArray
import org.json.JSONObject

private const val COMPONENT = "MediatorConfigParser"

/**
 * JSON keys read by the parser; mediators names both the top-level definitions array and the entry
 * array inside each load plan group.
 */
private const val FIELD_MEDIATORS = "mediators"
private const val FIELD_LOAD_PLAN = "loadPlan"
private const val FIELD_MEDIATOR_NAME = "mediatorName"
private const val FIELD_MEDIATOR_DISPLAY_NAME = "mediatorDisplayName"
private const val FIELD_INIT_DATA = "initData"
private const val FIELD_AD_UNIT_DATA = "adUnitData"
private const val FIELD_HARD_INIT_TIMEOUT_MS = "hardInitTimeoutMs"
private const val FIELD_TIMEOUT_MS = "timeoutMs"
private const val FIELD_MEDIATOR_ATTEMPT_TELEMETRY_PAYLOAD = "mediatorAttemptTelemetryPayload"
private const val FIELD_GROUPS = "groups"
private const val FIELD_POST_BID = "postBid"
/**
 * A lowercase letter followed by lowercase letters or digits, so "applovin" and "ads2" pass while
 * "AppLovin", "2ads", "my-net" and the empty string fail.
 */
private val MEDIATOR_NAME_PATTERN = Regex("^[a-z][a-z0-9]*$")

private const val APPLOVIN_MEDIATOR_NAME = "applovin"

/**
 * Returning Nothing lets callers use it after ?: and in if branches without a dummy value.
 */
private fun invalidMediatorConfig(message: String): Nothing = throw InvalidMediatorConfigException(message)

private fun JSONObject.requireObject(field: String): JSONObject =
    opt(field) as? JSONObject
        ?: invalidMediatorConfig("$field must be an object")

/**
 * path only changes the error text, so nested arrays can be reported by their full location
 * instead of the bare key.
 */
private fun JSONObject.requireArray(field: String, path: String = field): JSONArray =
    opt(field) as? JSONArray
        ?: invalidMediatorConfig("$path must be an array")

private fun JSONArray.requireObject(index: Int, path: String): JSONObject =
    opt(index) as? JSONObject
        ?: invalidMediatorConfig("$path[$index] must be an object")

private fun JSONObject.requireMediatorName(path: String): String {
    val mediatorName = opt(FIELD_MEDIATOR_NAME) as? String
        ?: invalidMediatorConfig("$path.mediatorName must be a string")
    if (!MEDIATOR_NAME_PATTERN.matches(mediatorName)) {
        invalidMediatorConfig("$path.mediatorName must be a lowercase package-safe identifier")
    }
    return mediatorName
}

private fun JSONObject.requireMediatorDisplayName(path: String): String =
    opt(FIELD_MEDIATOR_DISPLAY_NAME) as? String
        ?: invalidMediatorConfig("$path.mediatorDisplayName must be a string")

/**
 * A missing or JSON-null key yields an empty object, so toBundle still gets an object; any other
 * non-object value is rejected, and the message names only the key, not its path.
 */
private fun JSONObject.optionalObject(field: String): JSONObject {
    if (!has(field) || isNull(field)) return JSONObject()
    return opt(field) as? JSONObject
        ?: invalidMediatorConfig("$field must be an object or null")
}

/**
 * Lenient: a present value that is not a string, such as a number, also becomes "" instead of
 * failing.
 */
private fun JSONObject.optionalString(field: String): String {
    if (!has(field) || isNull(field)) return ""
    return opt(field) as? String ?: ""
}

/**
 * Accepts only values that opt returns as Int or Long; a Double such as 1.5 or a quoted "500"
 * throws, and 0 or -3 throws as not positive, while a missing or null key gives null.
 */
private fun JSONObject.optionalPositiveLong(field: String, path: String): Long? {
    if (!has(field) || isNull(field)) return null
    val value = when (val raw = opt(field)) {
        is Int -> raw.toLong()
        is Long -> raw
        else -> invalidMediatorConfig("$path.$field must be an integer or null")
    }
    if (value <= 0L) invalidMediatorConfig("$path.$field must be positive")
    return value
}

/**
 * Shared shape for a load plan group entry and the postBid entry, which are validated the same way
 * and then copied into different Config types.
 */
private data class ParsedMediatorEntry(
    val mediatorName: String,
    val mediatorDisplayName: String,
    val mediatorExtras: Bundle,
    val timeoutMs: Long?,
    val telemetryPayload: String,
)

/**
 * Three outcomes: an empty list when the key is missing or null, the parsed list when every entry
 * is valid, and null when any entry fails, which parseLoadPlan treats as invalid top-level
 * configuration.
 */
internal fun JSONObject.parseMediators(): List<Config.Mediator>? {
    if (!has(FIELD_MEDIATORS) || isNull(FIELD_MEDIATORS)) return emptyList()
    return try {
        val array = requireArray(FIELD_MEDIATORS)
        val mediators = mutableListOf<Config.Mediator>()
        for (i in 0 until array.length()) {
            val path = "$FIELD_MEDIATORS[$i]"
            val item = array.requireObject(i, FIELD_MEDIATORS)
            val mediatorName = item.requireMediatorName(path)
            // Names must be unique; for example, two entries named "applovin" make the whole list
            // invalid, not just the second one.
            if (mediators.any { it.mediatorName == mediatorName }) {
                invalidMediatorConfig("duplicate mediator '$mediatorName'")
            }
            mediators += Config.Mediator(
                mediatorName = mediatorName,
                initData = item.optionalObject(FIELD_INIT_DATA).toBundle(),
                hardInitTimeoutMs = item.optionalPositiveLong(FIELD_HARD_INIT_TIMEOUT_MS, path)
            )
        }
        if (mediators.isNotEmpty()) {
            CXLogger.d(COMPONENT, "Parsed mediators: ${mediators.joinToString { it.mediatorName }}")
        }
        mediators
    } catch (t: Exception) {
        CXLogger.e(COMPONENT, "Ignoring mediator configuration: ${t.message ?: t::class.java.simpleName}")
        null
    }
}

// Resolves a load plan entry against the top-level mediator definitions.
private fun JSONObject.parseMediatorEntry(path: String, mediators: List<Config.Mediator>): ParsedMediatorEntry {
    val mediatorName = requireMediatorName(path)
    // A load plan entry may only reference a name defined at top level, so an empty mediator list
    // makes any non-empty load plan invalid.
    if (mediators.none { it.mediatorName == mediatorName }) {
        invalidMediatorConfig("$path references undefined mediator '$mediatorName'")
    }
    val mediatorDisplayName = requireMediatorDisplayName(path)
    val mediatorExtras = optionalObject(FIELD_AD_UNIT_DATA).toBundle()
    val timeoutMs = optionalPositiveLong(FIELD_TIMEOUT_MS, path)
    val telemetry = optionalString(FIELD_MEDIATOR_ATTEMPT_TELEMETRY_PAYLOAD)
    return ParsedMediatorEntry(mediatorName, mediatorDisplayName, mediatorExtras, timeoutMs, telemetry)
}

/**
 * Returns null both when no loadPlan key is present and when any part of it is invalid; adUnitId
 * is used only in log messages.
 */
internal fun JSONObject.parseLoadPlan(
    adUnitId: String,
    parsedMediators: List<Config.Mediator>?
): Config.LoadPlan? {
    if (!has(FIELD_LOAD_PLAN) || isNull(FIELD_LOAD_PLAN)) return null
    return try {
        // Checked first so that a load plan is never built against a top-level list that failed to
        // parse.
        val mediatorDefinitions = parsedMediators
            ?: invalidMediatorConfig("top-level mediator configuration is invalid")
        val loadPlanObject = requireObject(FIELD_LOAD_PLAN)
        val groupsArray = loadPlanObject.requireArray(FIELD_GROUPS, "loadPlan.$FIELD_GROUPS")
        // An empty groups array is rejected, as is an empty mediators array inside any group
        // below.
        if (groupsArray.length() == 0) invalidMediatorConfig("loadPlan.$FIELD_GROUPS is empty")

        val groups = mutableListOf<Config.LoadGroup>()
        for (i in 0 until groupsArray.length()) {
            val groupPath = "loadPlan.$FIELD_GROUPS[$i]"
            val group = groupsArray.requireObject(i, "loadPlan.$FIELD_GROUPS")
            val mediatorsArray = group.requireArray(FIELD_MEDIATORS, "$groupPath.mediators")
            if (mediatorsArray.length() == 0) invalidMediatorConfig("$groupPath.mediators is empty")

            val mediatorsList = mutableListOf<Config.LoadGroupMediator>()
            for (j in 0 until mediatorsArray.length()) {
                val mediatorPath = "$groupPath.mediators[$j]"
                val item = mediatorsArray.requireObject(j, "$groupPath.mediators")
                val parsed = item.parseMediatorEntry(mediatorPath, mediatorDefinitions)
                mediatorsList.add(
                    Config.LoadGroupMediator(
                        mediatorName = parsed.mediatorName,
                        mediatorDisplayName = parsed.mediatorDisplayName,
                        mediatorExtras = parsed.mediatorExtras,
                        timeoutMs = parsed.timeoutMs,
                        telemetryPayload = parsed.telemetryPayload,
                    )
                )
            }

            groups.add(
                Config.LoadGroup(
                    mediators = mediatorsList,
                )
            )
        }

        // postBid is optional; when present it goes through the same entry validation as group
        // entries and must also name applovin.
        val postBidJson = if (loadPlanObject.has(FIELD_POST_BID) && !loadPlanObject.isNull(FIELD_POST_BID)) {
            val item = loadPlanObject.requireObject(FIELD_POST_BID)
            val parsed = item.parseMediatorEntry("loadPlan.$FIELD_POST_BID", mediatorDefinitions)
            // Validate postBid is specifically 'applovin'
            if (parsed.mediatorName != APPLOVIN_MEDIATOR_NAME) {
                invalidMediatorConfig("loadPlan.$FIELD_POST_BID must reference '$APPLOVIN_MEDIATOR_NAME'")
            }
            Config.PostBid(
                mediatorName = parsed.mediatorName,
                mediatorDisplayName = parsed.mediatorDisplayName,
                mediatorExtras = parsed.mediatorExtras,
                timeoutMs = parsed.timeoutMs,
                telemetryPayload = parsed.telemetryPayload,
            )
        } else {
            null
        }

        val loadPlan = Config.LoadPlan(groups, postBidJson)
        // Log parsed load plan summary
        val attemptCount = loadPlan.groups.sumOf { it.mediators.size }
        val postBidMediator = loadPlan.postBid?.mediatorName ?: "none"
        CXLogger.d(
            COMPONENT,
            "Parsed load plan for ad unit '$adUnitId': groups=${loadPlan.groups.size}, attempts=$attemptCount, postBid=$postBidMediator"
        )
        loadPlan
    } catch (t: Exception) {
        // Any failure drops the whole load plan for this ad unit and logs the reason, keeping
        // earlier top-level mediators unaffected.
        CXLogger.e(COMPONENT, "Ignoring loadPlan for ad unit '$adUnitId': ${t.message ?: t::class.java.simpleName}")
        null
    }
}
