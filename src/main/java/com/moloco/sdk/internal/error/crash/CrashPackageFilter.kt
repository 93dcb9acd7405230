/*
 * Classifies fully qualified class names by plain string prefix, separating the crash-reporting
 * package from the SDK and its mediation adapter packages.
 */
package com.moloco.sdk.internal.error.crash

/** Shared package-prefix filter for crash reporting components. */
internal object CrashPackageFilter {
    private val MOLOCO_PACKAGE_PREFIXES = listOf(
        "com.moloco.sdk.",
        "com.google.ads.mediation.moloco",
        "com.ironsource.adapters.moloco",
        "com.applovin.mediation.adapters.Moloco",
    )

    /**
     * Case-sensitive prefix test without a trailing dot, so names that extend this prefix also
     * match.
     */
    fun isCrashPackage(className: String): Boolean {
        return className.startsWith("com.moloco.sdk.internal.error.crash")
    }

    fun isMolocoClass(className: String): Boolean {
        return MOLOCO_PACKAGE_PREFIXES.any { className.startsWith(it) }
    }
}
