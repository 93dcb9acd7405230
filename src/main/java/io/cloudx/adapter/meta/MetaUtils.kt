package io.cloudx.adapter.meta

import android.os.Bundle

import com.facebook.ads.AdError

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError

/** Server extras key of the Meta placement id. */
private const val KEY_PLACEMENT_ID = "placement_id"

/** Local extras key for the reward-on-grant flag. */
private const val KEY_REWARD_ON_GRANT = "cloudx_reward_on_grant"

/** The Meta placement id from the server extras; null when absent. */
internal fun getMetaPlacementId(serverExtras: Bundle): String? = serverExtras.getString(KEY_PLACEMENT_ID)

/** Reward-on-grant flag from the local extras; false unless set to true. */
internal fun Map<String, Any?>.rewardOnGrant(): Boolean = this[KEY_REWARD_ON_GRANT] == true

/** Whether to reward on close even without a completed video; defaults to false. */
internal fun Bundle.shouldAlwaysRewardUser(): Boolean = getBoolean("shouldAlwaysRewardUser", false)

/** A Meta error as a CloudX error, keeping Meta's code in the message; null gives an internal error. */
internal fun AdError?.toCloudXError(): CloudXError {
    if (this == null) return CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError("[Meta] Unknown error")
    val code = when (errorCode) {
        AdError.NETWORK_ERROR_CODE -> CloudXErrorCode.ADAPTER_NO_CONNECTION
        AdError.NO_FILL_ERROR_CODE -> CloudXErrorCode.ADAPTER_NO_FILL
        AdError.LOAD_TOO_FREQUENTLY_ERROR_CODE -> CloudXErrorCode.ADAPTER_BAD_REQUEST
        AdError.BROKEN_MEDIA_ERROR_CODE, AdError.SHOW_CALLED_BEFORE_LOAD_ERROR_CODE -> CloudXErrorCode.ADAPTER_DISPLAY_FAILED
        else -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR
    }
    return code.toCloudXError("[Meta] error $errorCode: $errorMessage")
}

/** Whether the server extras ask for a native banner (set for a native ad in the 320x50 slot). */
internal fun isMetaNativeBanner(serverExtras: Bundle): Boolean = serverExtras.getBoolean("is_native_banner", false)
