// Stand-in for the Unity Ads SDK's capability contracts: a checker reports the capabilities it
// finds; a gatherer combines them.
package com.unity3d.ads.core.domain.capability

import quasavel.v1.InitializationRequestOuterClass.QuickCapabilities

fun interface CapabilitiesChecker {
    operator fun invoke(): List<QuickCapabilities.Android.Capability>
}

fun interface GatherQuickCapabilities {
    operator fun invoke(): QuickCapabilities.Android
}
