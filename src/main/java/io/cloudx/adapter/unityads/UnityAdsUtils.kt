package io.cloudx.adapter.unityads

import android.os.Bundle

import com.unity3d.ads.UnityAdsError

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError

// Constants for server extras
private const val KEY_GAME_ID = "game_id"
/**
 * Keys read from the server extras Bundle; a missing placement ID makes load() fail with invalid
 * server extras.
 */
private const val KEY_PLACEMENT_ID = "placement_id"

/** Server extras key for the reward-on-grant flag. */
private const val KEY_REWARD_ON_GRANT = "cloudx_reward_on_grant"

/**
 * Extension function to get Unity Ads game ID from server extras bundle
 */
fun Bundle.getUnityAdsGameId(): String? {
    return getString(KEY_GAME_ID)
}

/**
 * Extension function to get Unity Ads placement ID from server extras bundle
 */
fun Bundle.getUnityAdsPlacementId(): String? {
    return getString(KEY_PLACEMENT_ID)
}

/** Reward-on-grant flag from server extras; false unless set to true. */
fun Map<String, Any?>.rewardOnGrant(): Boolean = this[KEY_REWARD_ON_GRANT] == true

/** Whether to reward on completion even without a grant; defaults to false. */
fun Bundle.shouldAlwaysRewardUser(): Boolean {
    // This key is read from the server extras Bundle, while the reward-on-grant flag comes from a
    // Map.
    return getBoolean("shouldAlwaysRewardUser", false)
}

/**
 * Extension function to convert UnityAdsError to CloudXError
 */
fun UnityAdsError.toCloudXError(): CloudXError {
    // Unity error codes mapped to CloudX codes, grouped by thousand-range; any code not listed
    // becomes an internal error.
    val adapterErrorCode = when (this.code) {
        2 -> CloudXErrorCode.ADAPTER_TIMEOUT

        52000 -> CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR
        52001 -> CloudXErrorCode.ADAPTER_INVALID_CONFIGURATION
        52002 -> CloudXErrorCode.ADAPTER_INVALID_CONFIGURATION
        52003 -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR
        52004 -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR
        52005 -> CloudXErrorCode.ADAPTER_NO_CONNECTION
        52006 -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR

        52100 -> CloudXErrorCode.ADAPTER_NO_FILL
        52101 -> CloudXErrorCode.ADAPTER_NOT_INITIALIZED
        52102 -> CloudXErrorCode.ADAPTER_INVALID_CONFIGURATION
        52103 -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR
        52104 -> CloudXErrorCode.ADAPTER_INVALID_CONFIGURATION
        52105 -> CloudXErrorCode.ADAPTER_NO_CONNECTION
        52106 -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR
        52107 -> CloudXErrorCode.ADAPTER_DISPLAY_FAILED

        52200 -> CloudXErrorCode.ADAPTER_AD_EXPIRED
        52201 -> CloudXErrorCode.ADAPTER_INVALID_LOAD_STATE
        52202 -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR

        else -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR
    }
    // The message keeps the raw Unity code, so a code collapsed to a broad category can still be
    // traced; 52100 becomes "[Unity Ads] error 52100: <message>" with NO_FILL.
    return adapterErrorCode.toCloudXError("[Unity Ads] error $code: $message")
}
