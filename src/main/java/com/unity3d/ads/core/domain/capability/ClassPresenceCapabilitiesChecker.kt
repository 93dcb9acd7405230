/*
 * Maps each capability in a fixed probe table to a fully qualified class name and reports those
 * whose class can be found at runtime. The presence test is injectable and defaults to
 * isClassResolvable, so a stub predicate can replace real class loading.
 */
package com.unity3d.ads.core.domain.capability

import quasavel.v1.InitializationRequestOuterClass.QuickCapabilities.Android

class ClassPresenceCapabilitiesChecker(
    private val isClassPresent: (String) -> Boolean = ::isClassResolvable,
) : CapabilitiesChecker {
    /**
     * Keeps probe order, and returns an empty list when no class resolves; for example, an app
     * with only OkHttp on its classpath yields just CAPABILITY_OKHTTP3.
     */
    override fun invoke(): List<Android.Capability> {
        return PROBES
            .filter { (_, className) ->
                isClassPresent(className)
            }
            .map { (capability, _) ->
                capability
            }
    }

    companion object {
        /**
         * Each class name signals the capability it is paired with, so adding a capability means
         * adding one pair here.
         */
        val PROBES: List<Pair<Android.Capability, String>> = listOf(
            Android.Capability.CAPABILITY_CRONET to "org.chromium.net.CronetEngine",
            Android.Capability.CAPABILITY_CRONET_FALLBACK_PROVIDER to "org.chromium.net.impl.JavaCronetProvider",
            Android.Capability.CAPABILITY_OKHTTP3 to "okhttp3.OkHttpClient",
            Android.Capability.CAPABILITY_PLAY_SERVICES_BASE to "com.google.android.gms.common.GoogleApiAvailability",
            Android.Capability.CAPABILITY_OMID to "com.iab.omid.library.unity3d.Omid",
            Android.Capability.CAPABILITY_INSTALL_REFERRER to "com.android.installreferrer.api.InstallReferrerClient",
            Android.Capability.CAPABILITY_APP_SET_ID to "com.google.android.gms.appset.AppSet",
            Android.Capability.CAPABILITY_FIREBASE_INSTALLATIONS to "com.google.firebase.installations.FirebaseInstallations",
            Android.Capability.CAPABILITY_BILLING_CLIENT to "com.android.billingclient.api.BillingClient",
            Android.Capability.CAPABILITY_AD_QUALITY to "com.ironsource.adqualitysdk.sdk.IronSourceAdQuality",
        )
    }
}
