/*
 * Describes the Unity Ads adapter to CloudX: its version strings, minimum network SDK version and
 * the ad formats it declares support for.
 */
package io.cloudx.adapter.unityads

import android.os.Bundle

import androidx.annotation.Keep

import io.cloudx.sdk.adapter.CloudXAdapterAdFormat
import io.cloudx.sdk.adapter.CloudXAdapterMetadataProvider

@Keep
internal object MetadataProvider : CloudXAdapterMetadataProvider() {

    override val adapterVersion: String = "4.21.0.2"

    override val networkSdkVersion: String = "4.21.0"

    override val minimumSdkVersion: String = "4.2.0"

    /**
     * This is the numeric form of 4.2.0: 4×1,000,000 + 2×1,000 + 0 = 4,002,000.
     */
    override val minimumSdkVersionCode: Int = 4_002_000

    /**
     * The formats go into the bundle as a string list under supportedAdFormats.
     */
    override fun getExtras(): Bundle = Bundle().apply {
        val all = CloudXAdapterAdFormat.Companion
        putStringArrayList(
            "supportedAdFormats",
            all.names(all.BANNER, all.MREC, all.INTERSTITIAL, all.REWARDED),
        )
    }

    override val adapterApiVersion: Int = 1
}
