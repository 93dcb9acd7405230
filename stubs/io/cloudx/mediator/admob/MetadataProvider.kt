// Stand-in for the AdMob mediator plug-in (published beside the library, not part of it): hands the
// library's mediated loads on to the AdMob SDK stand-in in stubs/com/google/android/gms/ads.
package io.cloudx.mediator.admob

import io.cloudx.sdk.mediator.CloudXMediatorMetadataProvider

/** The plug-in's versions: mediator API 1, for CloudX SDK 4.13.0 and later. */
object MetadataProvider : CloudXMediatorMetadataProvider() {
    override val mediatorVersion: String = "4.13.0.0"
    override val mediatorApiVersion: Int = 1
    override val mediatorSdkVersion: String = "stand-in"
    override val minimumSdkVersion: String = "4.13.0"
    override val minimumSdkVersionCode: Int = 4013000
}
