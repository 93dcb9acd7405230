package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdQualityRequest
import io.cloudx.sdk.CloudXDestroyable
import io.cloudx.sdk.internal.util.CXResult

// All AdWrappers share adQualityRequest + adQualityRevoker.
internal interface AdWrapper : LastErrorEvent, CloudXDestroyable {

    /**
     * Shared by every wrapper; null means no ad quality request is attached.
     */
    var adQualityRequest: CloudXAdQualityRequest?

    var adQualityRevoker: ((String) -> Unit)?

    // Whether a third-party network request has fired; false by default.
    val didStartNetworkRequest: Boolean
        get() = false

    /**
     * Params default to an empty instance, so the floor is null unless the caller supplies one.
     */
    suspend fun load(params: AdWrapperLoadParams = AdWrapperLoadParams()): CXResult<CloudXAd>

}
