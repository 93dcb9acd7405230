/*
 * Reports the Mintegral adapter to the CloudX SDK: its own version, the Mintegral SDK version, the
 * lowest CloudX SDK version it needs, its adapter API level, and a Bundle naming the ad formats it
 * serves.
 */
package io.cloudx.adapter.mintegral

import android.os.Bundle

import androidx.annotation.Keep

import io.cloudx.sdk.adapter.CloudXAdapterAdFormat
import io.cloudx.sdk.adapter.CloudXAdapterMetadataProvider

@Keep
internal object MetadataProvider : CloudXAdapterMetadataProvider() {

    override val adapterVersion: String = AdapterVersion

    override val networkSdkVersion: String = MintegralSdkVersion

    override val minimumSdkVersion: String = "4.2.0"

    /** 4.2.0 as major × 1,000,000 + minor × 1,000 + patch. */
    override val minimumSdkVersionCode: Int = 4_002_000

    /** The formats this adapter serves. */
    override fun getExtras(): Bundle = Bundle().apply {
        // The alias only keeps the format list short; all six formats, APP_OPEN included, are
        // listed.
        val all = CloudXAdapterAdFormat.Companion
        putStringArrayList(
            "supportedAdFormats",
            all.names(all.BANNER, all.MREC, all.INTERSTITIAL, all.REWARDED, all.APP_OPEN, all.NATIVE),
        )
    }

    override val adapterApiVersion: Int = 1
}
