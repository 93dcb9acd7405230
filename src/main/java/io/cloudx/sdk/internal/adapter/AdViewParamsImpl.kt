package io.cloudx.sdk.internal.adapter

import android.content.Context
import android.os.Bundle

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdViewAdapterParams
import io.cloudx.sdk.adapter.CloudXAdViewSize

/** Adapter param class to hold necessary params exchanged between SDK and ad partner adapter to load an ad view. */
internal class AdViewParamsImpl(
    override val context: Context,
    override val adUnitId: String,
    override val adm: String,
    override val serverExtras: Bundle,
    override val localExtras: Map<String, Any>,
    override val adViewSize: CloudXAdViewSize,
    override val listener: CloudXAdViewAdapterListener,
    override val logger: CloudXLogger,
) : CloudXAdViewAdapterParams {

    /**
     * Read from the shared constant on each access, so every adapter sees the same version as the
     * other param types.
     */
    override val sdkVersion: String
        get() = SDK_VERSION
    /**
     * Encodes the same release as sdkVersion; kept beside it so the two never drift apart.
     */
    override val sdkVersionCode: Int
        get() = SDK_VERSION_CODE
}
