/*
 * Reads the file written by CXNeftaStateRepository.save back into a NeftaState and holds the JSON
 * key names both sides share. A key that is absent gives that field the same default as EMPTY. A
 * missing file, or any read or parse failure, returns EMPTY.
 */
@file:JvmName("CXNeftaStateRepositoryKt")

package io.cloudx.sdk.internal.nefta

import io.cloudx.sdk.internal.CXLogger
import java.io.File
import org.json.JSONObject

fun loadNeftaState(file: File): NeftaState {
    val logger = CXLogger.forComponent("CXNeftaStateRepository")
    return try {
        // A missing file is the normal first-run case, so it returns without a log.
        if (!file.exists()) return NeftaState.EMPTY

        // Malformed text throws JSONException, which is caught below.
        val json = JSONObject(file.readText())
        NeftaState(
            nuid = json.optString(KEY_NUID, ""),
            sessionId = json.optInt(KEY_SESSION_ID, 0),
            lastActiveTimestamp = json.optLong(KEY_LAST_ACTIVE_TIMESTAMP, 0L),
            sessionStartTime = json.optLong(KEY_SESSION_START_TIME, 0L),
            adOpportunityId = json.optInt(KEY_AD_OPPORTUNITY_ID, 0),
        )
    } catch (e: Exception) {
        logger.w("Failed to load nefta state", e)
        NeftaState.EMPTY
    }
}

/**
 * Save and load both use these keys, so renaming one makes existing files load that field as its
 * default.
 */
internal const val KEY_NUID = "nuid"

internal const val KEY_SESSION_ID = "session_id"

internal const val KEY_LAST_ACTIVE_TIMESTAMP = "last_active_timestamp"

internal const val KEY_SESSION_START_TIME = "session_start_time"

internal const val KEY_AD_OPPORTUNITY_ID = "ad_opportunity_id"
