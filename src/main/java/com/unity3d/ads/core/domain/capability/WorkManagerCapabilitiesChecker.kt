/*
 * Reports WorkManager-related capabilities by combining two class-presence probes with a check
 * that the app declares the androidx.startup InitializationProvider under its own package name.
 */
package com.unity3d.ads.core.domain.capability

import android.content.ComponentName
import android.content.Context
import quasavel.v1.InitializationRequestOuterClass.QuickCapabilities.Android

class WorkManagerCapabilitiesChecker(
    private val context: Context,
    private val isClassPresent: (String) -> Boolean = ::isClassResolvable,
) : CapabilitiesChecker {
    /**
     * getProviderInfo throws when the component is not declared, so a successful lookup means the
     * provider is registered, and any exception yields false.
     */
    private fun isStartupProviderRegistered(): Boolean {
        return runCatching {
            context.packageManager.getProviderInfo(
                ComponentName(context.packageName, STARTUP_PROVIDER_CLASS),
                NO_MATCH_FLAGS,
            )
        }.isSuccess
    }

    /**
     * Each check adds its capability independently and in fixed order, so the result holds zero to
     * three entries.
     */
    override fun invoke(): List<Android.Capability> {
        return buildList {
            if (isClassPresent(WORK_MANAGER)) {
                add(Android.Capability.CAPABILITY_WORK_MANAGER)
            }
            if (isClassPresent(WORK_DATABASE_IMPL)) {
                add(Android.Capability.CAPABILITY_WORK_MANAGER_DATABASE_IMPL)
            }
            if (isStartupProviderRegistered()) {
                add(Android.Capability.CAPABILITY_ANDROIDX_STARTUP_PROVIDER)
            }
        }
    }

    companion object {
        const val WORK_MANAGER = "androidx.work.WorkManager"
        const val WORK_DATABASE_IMPL = "androidx.work.impl.WorkDatabase_Impl"
        const val STARTUP_PROVIDER_CLASS = "androidx.startup.InitializationProvider"

        private const val NO_MATCH_FLAGS = 0
    }
}
