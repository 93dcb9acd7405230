/*
 * Implements BuildInfoProvider by reading device fields from android.os.Build on each access; the
 * SDK version and both API version values are fixed constants instead.
 */
package io.cloudx.sdk.internal.buildinfo

import android.os.Build

internal class BuildInfoProviderImpl : BuildInfoProvider {

    override val model: String
        get() = Build.MODEL

    override val manufacturer: String
        get() = Build.MANUFACTURER

    override val versionRelease: String
        get() = Build.VERSION.RELEASE

    /**
     * Hard-coded, unlike the Build-backed getters; keep sdkVersion and sdkVersionCode consistent
     * with each other.
     */
    override val sdkVersion: String
        get() = "4.13.0"

    override val sdkVersionCode: Int
        get() = 4013000

    override val sdkInt: Int
        get() = Build.VERSION.SDK_INT

    override val hardware: String
        get() = Build.HARDWARE

    override val adapterApiVersion: Int
        get() = 1

    override val mediatorApiVersion: Int
        get() = 1
}
