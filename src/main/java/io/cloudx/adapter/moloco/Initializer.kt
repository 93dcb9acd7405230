/*
 * Brings the Moloco SDK up for CloudX. An SDK that is already initialized is reported as a success
 * at once. A missing app key fails with invalid server extras before Moloco is touched. Otherwise
 * Moloco's asynchronous status decides between onInitialized and onInitializationFailed.
 */
package io.cloudx.adapter.moloco

import androidx.annotation.Keep

import com.moloco.sdk.publisher.Initialization
import com.moloco.sdk.publisher.Moloco
import com.moloco.sdk.publisher.MolocoInitParams

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdapterInitParams
import io.cloudx.sdk.adapter.CloudXAdapterInitializer
import io.cloudx.sdk.toCloudXError

/** Starts the Moloco SDK with the app key from the config's init data. */
@Keep
internal object Initializer : CloudXAdapterInitializer() {

    override fun initialize(params: CloudXAdapterInitParams) {
        val listener = params.listener
        val logger = params.logger
        // Checked before the app key, so a repeat call succeeds even when its server extras lack a
        // key.
        if (Moloco.isInitialized()) {
            logger.d("Moloco SDK already initialized")
            listener.onInitialized()
            return
        }
        val appKey = getMolocoAppKey(params.serverExtras)
        if (appKey.isNullOrEmpty()) {
            logger.e("Moloco app key is null or empty")
            listener.onInitializationFailed(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Moloco app key is null or empty")
            )
            return
        }
        logger.d("Initializing Moloco SDK")
        // Any status other than SUCCESS becomes an initialization error that carries Moloco's own
        // description.
        Moloco.initialize(MolocoInitParams(params.context, appKey, molocoMediationInfo)) { status ->
            if (status.initialization == Initialization.SUCCESS) {
                logger.d("Moloco SDK initialized")
                listener.onInitialized()
            } else {
                logger.e("Moloco SDK failed to initialize: ${status.description}")
                listener.onInitializationFailed(
                    CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR.toCloudXError(status.description)
                )
            }
        }
    }
}
