/*
 * Describes the Moloco adapter to the CloudX SDK: its own and the Moloco SDK versions, a minimum
 * CloudX SDK version of 4.2.0, adapter API level 1, and the formats it supports.
 */
package io.cloudx.adapter.moloco

import android.os.Bundle

import androidx.annotation.Keep

import io.cloudx.sdk.adapter.CloudXAdapterAdFormat
import io.cloudx.sdk.adapter.CloudXAdapterMetadataProvider

@Keep
internal object MetadataProvider : CloudXAdapterMetadataProvider() {

    override val adapterVersion: String = AdapterVersion

    override val networkSdkVersion: String = MolocoSdkVersion

    override val minimumSdkVersion: String = "4.2.0"

    /** 4.2.0 as major × 1,000,000 + minor × 1,000 + patch. */
    override val minimumSdkVersionCode: Int = 4_002_000

    /** The formats this adapter serves. */
    override fun getExtras(): Bundle = Bundle().apply {
        // Five formats are listed; APP_OPEN is absent here, while the Mintegral adapter lists it.
        putStringArrayList(
            "supportedAdFormats",
            CloudXAdapterAdFormat.names(
                CloudXAdapterAdFormat.BANNER, CloudXAdapterAdFormat.MREC, CloudXAdapterAdFormat.INTERSTITIAL,
                CloudXAdapterAdFormat.REWARDED, CloudXAdapterAdFormat.NATIVE,
            ),
        )
    }

    override val adapterApiVersion: Int = 1
}
