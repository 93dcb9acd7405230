package io.cloudx.sdk.adapter

import android.os.Bundle

/** An adapter's versions and the SDK version it needs; [getExtras] adds facts such as its formats. */
abstract class CloudXAdapterMetadataProvider {
    abstract val adapterVersion: String
    abstract val networkSdkVersion: String
    abstract val minimumSdkVersion: String
    abstract val minimumSdkVersionCode: Int
    abstract val adapterApiVersion: Int

    /**
     * Bundle.EMPTY is shared and immutable. An override returns its own bundle instead of adding
     * to this one.
     */
    open fun getExtras(): Bundle = Bundle.EMPTY
}
