/*
 * Describes the Meta adapter to the CloudX SDK: getExtras returns a Bundle whose
 * supportedAdFormats entry lists the ad format names this adapter handles, and the remaining
 * fields give the adapter, network SDK, minimum CloudX SDK and adapter API versions.
 */
package io.cloudx.adapter.meta

import android.os.Bundle

import androidx.annotation.Keep

import io.cloudx.sdk.adapter.CloudXAdapterAdFormat
import io.cloudx.sdk.adapter.CloudXAdapterMetadataProvider

/**
 * Keep stops code shrinking from removing or renaming this object.
 */
@Keep
object MetadataProvider : CloudXAdapterMetadataProvider() {
    override fun getExtras(): Bundle {
        return Bundle().apply {
            putStringArrayList(
                "supportedAdFormats",
                CloudXAdapterAdFormat.names(
                    CloudXAdapterAdFormat.BANNER,
                    CloudXAdapterAdFormat.MREC,
                    CloudXAdapterAdFormat.INTERSTITIAL,
                    CloudXAdapterAdFormat.REWARDED,
                    CloudXAdapterAdFormat.NATIVE,
                    CloudXAdapterAdFormat.NATIVE_REEL,
                    CloudXAdapterAdFormat.NATIVE_BANNER,
                    CloudXAdapterAdFormat.NATIVE_MREC
                )
            )
        }
    }

    override val adapterVersion: String = "6.22.0.2"
    override val networkSdkVersion: String = "6.22.0"

    override val minimumSdkVersion: String = "4.2.0"
    override val minimumSdkVersionCode: Int = 4002000

    override val adapterApiVersion: Int = 1
}
