package io.cloudx.sdk.internal.nefta

/**
 * Parsed `Success` body for the Nefta init endpoint.
 */
internal data class CXNeftaInitResponse(
    val nuid: String,
)
