// Stand-in for the Moloco SDK's config store: holds the configs of the last applied snapshot.
package com.moloco.sdk.internal.services.config

import com.moloco.sdk.ConfigSnapshot2
import com.moloco.sdk.internal.configs.ReportingConfig
import com.moloco.sdk.service_locator.ServiceLocator

class ConfigStoreImpl : ConfigStore2 {
    private val values = mutableMapOf<Class<*>, Any>()
    private var strings: Map<String, String> = emptyMap()

    override fun applyConfig(snapshot: ConfigSnapshot2) {
        snapshot.reportingConfig?.let { values[ReportingConfig::class.java] = it }
        snapshot.crashReportingConfig?.let { ServiceLocator.Services.crashReportingConfig = it }
        strings = snapshot.strings
    }

    override fun getValue(type: Class<*>, defaultValue: Any): Any = values[type] ?: defaultValue

    override fun getString(key: String): String? = strings[key]

    override fun hasKey(key: String): Boolean = key in strings
}
