/*
 * Error codes grouped by numeric range: 0–13 for SDK and ad-unit state, 100–105 for network
 * transport, 200–215 for adapters, 300–304 for mediators. Each constant pairs its number with a
 * default message. The extension at the end singles out the one code the SDK treats as not worth
 * retrying.
 */
package io.cloudx.sdk

/** Why an SDK call failed: a stable numeric [code] and a default [description]. */
enum class CloudXErrorCode(val code: Int, val description: String) {
    /**
     * For every constant, integer division of the code by 100 gives its group: 0 for SDK state, 1
     * for network, 2 for adapter, 3 for mediator; for example, 213 / 100 = 2.
     */
    INTERNAL_ERROR(0, "Internal error"),
    NOT_INITIALIZED(1, "SDK is not initialized"),
    INVALID_APP_KEY(2, "Invalid app key"),
    SDK_DISABLED(3, "SDK is disabled"),
    NO_NETWORKS_CONFIGURED(4, "No networks configured"),
    NO_ADAPTERS_FOUND(5, "No adapters found"),
    ADS_DISABLED(6, "Ads are disabled"),
    INVALID_AD_UNIT(7, "Invalid ad unit"),
    AD_NOT_READY(8, "Ad is not ready"),
    LOAD_FAILED(9, "Ad load failed"),
    LOAD_NOT_ALLOWED_WHILE_SHOWING(10, "Load is not allowed while an ad is showing"),
    LOAD_REJECTED_CONCURRENCY(11, "Load rejected: too many concurrent loads"),
    NO_FILL(12, "No fill"),
    AD_QUALITY_BLOCKED(13, "Ad blocked by ad quality"),
    /**
     * Of this group, only NETWORK_CLIENT_ERROR fails isNonRetryableClientError, so timeouts,
     * server errors and too-many-requests all pass that test.
     */
    NETWORK_ERROR(100, "Network error"),
    NETWORK_TIMEOUT(101, "Network timeout"),
    NETWORK_CLIENT_ERROR(102, "Network client error"),
    NETWORK_SERVER_ERROR(103, "Network server error"),
    NETWORK_INVALID_RESPONSE(104, "Invalid network response"),
    NETWORK_TOO_MANY_REQUESTS(105, "Too many requests"),
    /**
     * The Moloco helpers map into this group; for example, a bid parse error becomes
     * ADAPTER_BAD_REQUEST and an unmapped load error becomes ADAPTER_NO_FILL.
     */
    ADAPTER_INTERNAL_ERROR(200, "Adapter internal error"),
    ADAPTER_NOT_INITIALIZED(201, "Adapter is not initialized"),
    ADAPTER_INITIALIZATION_ERROR(202, "Adapter initialization error"),
    ADAPTER_INVALID_SERVER_EXTRAS(203, "Adapter received invalid server extras"),
    ADAPTER_INVALID_CONFIGURATION(204, "Adapter configuration is invalid"),
    ADAPTER_NO_FILL(205, "Adapter no fill"),
    ADAPTER_NO_CONNECTION(206, "Adapter has no connection"),
    ADAPTER_TIMEOUT(207, "Adapter timeout"),
    ADAPTER_LOAD_TIMEOUT(208, "Adapter load timeout"),
    ADAPTER_BID_TOKEN_TIMEOUT(209, "Adapter bid token timeout"),
    ADAPTER_BAD_REQUEST(210, "Adapter bad request"),
    ADAPTER_AD_EXPIRED(211, "Adapter ad expired"),
    ADAPTER_AD_NOT_READY(212, "Adapter ad is not ready"),
    ADAPTER_DISPLAY_FAILED(213, "Adapter failed to display the ad"),
    ADAPTER_INVALID_LOAD_STATE(214, "Adapter is in an invalid load state"),
    ADAPTER_MISSING_NATIVE_AD_ASSETS(215, "Native ad is missing required assets"),
    MEDIATOR_INTERNAL_ERROR(300, "Mediator internal error"),
    MEDIATOR_INITIALIZATION_ERROR(301, "Mediator initialization error"),
    MEDIATOR_INVALID_CONFIGURATION(302, "Mediator configuration is invalid"),
    MEDIATOR_NO_FILL(303, "Mediator no fill"),
    MEDIATOR_TIMEOUT(304, "Mediator timeout");
}

/** A client error: the server refused the request itself, so sending it again fails the same way. */
fun CloudXErrorCode.isNonRetryableClientError(): Boolean = this == CloudXErrorCode.NETWORK_CLIENT_ERROR
