package io.cloudx.sdk.internal.buildinfo

import android.os.Build

/** The device's build facts and this SDK's version numbers. */
internal interface BuildInfoProvider {
    val model: String
    val manufacturer: String
    val versionRelease: String
    val sdkVersion: String
    val sdkVersionCode: Int
    val sdkInt: Int
    val hardware: String
    val adapterApiVersion: Int
    val mediatorApiVersion: Int

    fun isAtLeastNougat(): Boolean = sdkInt >= Build.VERSION_CODES.N
    fun isAtLeastR(): Boolean = sdkInt >= Build.VERSION_CODES.R
    fun isAtLeastTiramisu(): Boolean = sdkInt >= Build.VERSION_CODES.TIRAMISU
}

internal fun BuildInfoProvider(): BuildInfoProvider = BuildInfoProviderImpl()
