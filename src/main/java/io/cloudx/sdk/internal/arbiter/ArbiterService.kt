/*
 * Runs one arbiter round: ArbiterRequestProvider builds the body, ArbiterApi sends it with the app
 * key, and a successful ArbiterResponse is copied into a CXArbiterResult tagged with the caller's
 * id.
 */
package io.cloudx.sdk.internal.arbiter

import io.cloudx.sdk.CloudXArbiterConfiguration
import io.cloudx.sdk.internal.CXArbiterResult
import io.cloudx.sdk.internal.util.CXResult

internal class ArbiterService(
    private val appKey: String,
    private val api: ArbiterApi,
    private val requestProvider: ArbiterRequestProvider
) {

    suspend fun runArbiter(
        id: String,
        configuration: CloudXArbiterConfiguration,
        orchestrationId: String? = null,
        configPayloadToken: String? = null
    ): CXResult<CXArbiterResult> {
        // The token and orchestration id pass through unchanged, and the provider applies the
        // defaults and blank handling.
        val body = requestProvider.create(
            id = id,
            configuration = configuration,
            orchestrationId = orchestrationId,
            configPayloadToken = configPayloadToken
        )
        // Failures come back as they are, so callers see the API's own error.
        return when (val result = api.runArbiter(appKey, body)) {
            is CXResult.Success -> CXResult.Success(
                CXArbiterResult(
                    id = id,
                    platform = result.value.platform,
                    platformName = result.value.platformName,
                    bidId = result.value.bidId,
                    extras = result.value.extras
                )
            )
            is CXResult.Failure -> result
        }
    }
}
