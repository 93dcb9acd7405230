/*
 * Fetches the Moloco bid token asynchronously and answers through the params' listener rather than
 * a return value: either a Bundle holding the token, or an adapter internal error.
 */
package io.cloudx.adapter.moloco

import android.os.Bundle

import androidx.annotation.Keep

import com.moloco.sdk.publisher.Moloco

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdapterBidExtrasParams
import io.cloudx.sdk.adapter.CloudXAdapterBidRequestExtrasProvider
import io.cloudx.sdk.toCloudXError

/** Hands the Moloco bid token to the bid request under "bid_token". */
@Keep
internal object BidRequestExtrasProvider : CloudXAdapterBidRequestExtrasProvider() {

    override fun provideExtras(params: CloudXAdapterBidExtrasParams) {
        val logger = params.logger
        // A token counts only when Moloco reports no error and the string is non-empty; an empty
        // token with a null error still takes the failure branch, and the message then reads
        // "failed: null".
        Moloco.getBidToken(params.context) { token, errorType ->
            if (errorType == null && token.isNotEmpty()) {
                logger.d("Moloco bid token collected")
                params.listener.onExtrasProvided(Bundle().apply { putString("bid_token", token) })
            } else {
                logger.e("Moloco bid token failed: $errorType")
                params.listener.onExtrasProvisionFailed(
                    CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError("Moloco bid token failed: $errorType")
                )
            }
        }
    }
}
