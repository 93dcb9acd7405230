package io.cloudx.adapter.moloco

import android.os.Bundle

import com.moloco.sdk.publisher.MediationInfo
import com.moloco.sdk.publisher.MolocoAdError

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError

/** Server extras key of the Moloco ad unit (placement) id. */
private const val KEY_PLACEMENT_ID = "placement_id"

/** Server extras key of the Moloco app key (from the config's init data). */
private const val KEY_APP_KEY = "appKey"

/** The mediation the Moloco SDK is told about. */
internal val molocoMediationInfo = MediationInfo("CloudX")

/** The Moloco placement id from the server extras; null when absent. */
internal fun getMolocoPlacementId(serverExtras: Bundle): String? = serverExtras.getString(KEY_PLACEMENT_ID)

/** The Moloco app key from the init server extras; null when absent. */
internal fun getMolocoAppKey(serverExtras: Bundle): String? = serverExtras.getString(KEY_APP_KEY)

/** A Moloco load or show error as a CloudX error; [isShowAdError] maps it as a failed display. */
internal fun MolocoAdError.toCloudXError(isShowAdError: Boolean = false): CloudXError {
    // Only three error types get their own codes. All others depend on whether a show or a load
    // failed.
    val code = when (errorType) {
        MolocoAdError.ErrorType.SDK_INIT_ERROR -> CloudXErrorCode.ADAPTER_NOT_INITIALIZED
        MolocoAdError.ErrorType.AD_BID_PARSE_ERROR -> CloudXErrorCode.ADAPTER_BAD_REQUEST
        MolocoAdError.ErrorType.AD_SHOW_ERROR_NOT_LOADED -> CloudXErrorCode.ADAPTER_AD_NOT_READY
        else -> if (isShowAdError) CloudXErrorCode.ADAPTER_DISPLAY_FAILED else CloudXErrorCode.ADAPTER_NO_FILL
    }
    // For example, AD_BID_PARSE_ERROR gives code 210 with the message "[Moloco]
    // AD_BID_PARSE_ERROR: " followed by the description.
    return code.toCloudXError("[Moloco] ${errorType.name}: $description")
}

/** A Moloco ad-creation error as a CloudX error. */
internal fun MolocoAdError.AdCreateError.toCloudXError(): CloudXError = when (this) {
    // Every create error other than an unfinished init is treated as a configuration error, code
    // 204.
    MolocoAdError.AdCreateError.SDK_INIT_WAS_NOT_COMPLETED -> CloudXErrorCode.ADAPTER_NOT_INITIALIZED
    else -> CloudXErrorCode.ADAPTER_INVALID_CONFIGURATION
}.toCloudXError("[Moloco] ${name}: $description")

/** Local extras key of the reward-on-grant flag. */
private const val KEY_REWARD_ON_GRANT = "cloudx_reward_on_grant"

/** Local extras key that marks a native ad rendered inside an ad view. */
private const val KEY_IS_NATIVE_IN_AD_VIEW = "cloudx_is_native_in_ad_view"

/** Reward-on-grant flag from the local extras; false unless set to true. */
internal fun rewardOnGrant(localExtras: Map<String, Any?>): Boolean = localExtras[KEY_REWARD_ON_GRANT] == true

/** Whether the local extras mark a native ad rendered inside an ad view; false unless set to true. */
internal fun isNativeInAdView(localExtras: Map<String, Any?>): Boolean = localExtras[KEY_IS_NATIVE_IN_AD_VIEW] == true
