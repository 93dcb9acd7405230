/*
 * Shared helpers for the Mintegral adapter. They read string and boolean settings from a Bundle by
 * fixed keys, and wrap a non-blank creative id in a one-entry Bundle. They also turn Mintegral
 * error text into a CloudXError whose code is picked by matching fragments of the message.
 */
package io.cloudx.adapter.mintegral

import android.os.Bundle

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError

/**
 * Like the other string getters here, this yields null when the key is missing or is not mapped to
 * a String.
 */
internal fun Bundle.getMintegralAdUnitId(): String? {
    return getString("ad_unit_id")
}

internal fun Bundle.getMintegralPlacementId(): String? {
    return getString("placement_id")
}

internal fun Bundle.getMintegralAppId(): String? {
    return getString("appID")
}

internal fun Bundle.getMintegralAppKey(): String? {
    return getString("appKey")
}

/**
 * A missing key counts as false.
 */
internal fun Bundle.shouldAlwaysRewardUser(): Boolean {
    return getBoolean("shouldAlwaysRewardUser", false)
}

/**
 * A null, empty or whitespace-only id gives null rather than an empty Bundle.
 */
internal fun mintegralCreativeIdExtras(creativeId: String?): Bundle? {
    return creativeId
        ?.takeIf { it.isNotBlank() }
        ?.let { Bundle(1).apply { putString("creative_id", it) } }
}

/**
 * Maps a Mintegral error message to a CloudX error by matching known message fragments.
 */
internal fun String?.toMintegralError(): CloudXError {
    val message = this ?: "Unknown Mintegral error"
    // Branches are tried top to bottom and the first match wins. For example, a message holding
    // both "no ads available" and "load timeout" maps to ADAPTER_NO_FILL.
    val errorCode = when {
        // Only the exact text "init error" matches here, so "init error: x" falls through to the
        // later checks.
        message == "init error" ||
                "EXCEPTION_IV_RECALLNET_INVALIDATE" in message -> CloudXErrorCode.ADAPTER_NOT_INITIALIZED
        "no ads available can show" in message ||
                "no ads available" in message ||
                "no server ads available" in message ||
                "no ads source" in message ||
                "load no ad" in message ||
                "EXCEPTION_RETURN_EMPTY" in message -> CloudXErrorCode.ADAPTER_NO_FILL
        // Only the checks that pass ignoreCase are case-insensitive; every other fragment must
        // match case exactly.
        message.contains("network exception", ignoreCase = true) ||
                "Network error,I/O exception" in message -> CloudXErrorCode.ADAPTER_NO_CONNECTION
        message.contains("request parameter is null", ignoreCase = true) -> CloudXErrorCode.ADAPTER_BAD_REQUEST
        message.contains("load timeout", ignoreCase = true) ||
                "EXCEPTION_TIMEOUT" in message -> CloudXErrorCode.ADAPTER_TIMEOUT
        "EXCEPTION_SIGN_ERROR" in message ||
                "EXCEPTION_UNIT_NOT_FOUND" in message ||
                "EXCEPTION_UNIT_ID_EMPTY" in message ||
                "EXCEPTION_UNIT_NOT_FOUND_IN_APP" in message ||
                "EXCEPTION_UNIT_ADTYPE_ERROR" in message ||
                "EXCEPTION_APP_ID_EMPTY" in message ||
                "EXCEPTION_APP_NOT_FOUND" in message ||
                "UnitId is null" in message -> CloudXErrorCode.ADAPTER_INVALID_CONFIGURATION
        else -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR
    }
    // The message is kept with a prefix. A null receiver becomes "[Mintegral] Unknown Mintegral
    // error" with ADAPTER_INTERNAL_ERROR.
    return errorCode.toCloudXError("[Mintegral] $message")
}
