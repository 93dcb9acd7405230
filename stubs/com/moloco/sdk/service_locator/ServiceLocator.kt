// Stand-in for the Moloco SDK's service locator: the HTTP client and the crash reporting limits.
package com.moloco.sdk.service_locator

import com.moloco.sdk.ConfigSnapshot2
import com.moloco.sdk.internal.error.crash.CrashReportingTunables
import com.moloco.sdk.internal.error.crash.toTunables
import io.ktor.client.HttpClient
import io.ktor.client.engine.java.Java
import io.ktor.client.plugins.HttpTimeout

object ServiceLocator {
    object Services {
        @Volatile
        var crashReportingConfig: ConfigSnapshot2.CrashReportingConfig? = null

        private val client by lazy { HttpClient(Java) { install(HttpTimeout) } }

        fun httpClient(): HttpClient = client

        internal fun tunables(): () -> CrashReportingTunables =
            { crashReportingConfig?.toTunables() ?: CrashReportingTunables.getDefault() }
    }
}
