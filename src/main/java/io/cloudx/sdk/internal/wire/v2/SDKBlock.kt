/*
 * Holds app, SDK and device facts for one request and turns them into a JSON object. The
 * constructor checks two required values. toJson then copies the required fields as they are and
 * leaves out optional ones that carry no value. toJsonString gives the same result as text.
 */
package io.cloudx.sdk.internal.wire.v2

import org.json.JSONObject

/**
 * Fields with no default must always be given. Every field with a default is optional and is left
 * out of the JSON while it keeps that default, except dnsFiltered, which is a plain flag.
 */
data class SDKBlock(
    val appBundle: String,
    val appVersion: String? = null,
    val appBuildNumber: String? = null,
    val appDistribution: String? = null,
    val sdkVersion: String,
    val pluginVersion: String? = null,
    val deviceOS: String,
    val osVersion: String,
    val deviceMake: String,
    val deviceModel: String,
    val deviceType: String? = null,
    val deviceLanguage: String? = null,
    val deviceUA: String? = null,
    val deviceScreenW: Int? = null,
    val deviceScreenH: Int? = null,
    val devicePPI: Int? = null,
    val screenScale: Double? = null,
    val deviceConnectionType: Int? = null,
    val deviceCarrier: String? = null,
    val isVirtualDevice: Boolean? = null,
    val androidApiLevel: Int? = null,
    val deviceMemoryClassMb: Int? = null,
    val isLowRamDevice: Boolean? = null,
    val deviceTotalMemGb: Int? = null,
    val androidWebViewVersion: String? = null,
    val geoUtcoffset: Int? = null,
    val appUptimeMs: Long? = null,
    val appUptimeWallMs: Long? = null,
    val dnsFiltered: Boolean = false,
    val dnsFilteredReason: String? = null,
    val appInForeground: Boolean? = null,
    val vastCompanionPolicyVersion: Int? = null,
) {
    /**
     * Construction throws IllegalArgumentException when appBundle or sdkVersion is empty or only
     * whitespace, such as " ". deviceOS, osVersion, deviceMake and deviceModel are not checked, so
     * blank values in them are still written.
     */
    init {
        require(appBundle.isNotBlank()) { "appBundle must not be blank" }
        require(sdkVersion.isNotBlank()) { "sdkVersion must not be blank" }
    }

    /**
     * Builds a new object on each call. Optional strings are skipped when null or blank. Optional
     * numbers and booleans are skipped only when null, so a value of 0 or false is still written.
     */
    fun toJson(): JSONObject {
        val o = JSONObject()
        o.put("appBundle", appBundle)
        // For example, an appVersion of "" adds no key, while "1.2" adds "appVersion":"1.2".
        appVersion?.takeIf { it.isNotBlank() }?.let { o.put("appVersion", it) }
        appBuildNumber?.takeIf { it.isNotBlank() }?.let { o.put("appBuildNumber", it) }
        appDistribution?.takeIf { it.isNotBlank() }?.let { o.put("appDistribution", it) }
        o.put("sdkVersion", sdkVersion)
        vastCompanionPolicyVersion?.let { o.put("vastCompanionPolicyVersion", it) }
        pluginVersion?.takeIf { it.isNotBlank() }?.let { o.put("pluginVersion", it) }
        o.put("deviceOS", deviceOS)
        o.put("osVersion", osVersion)
        o.put("deviceMake", deviceMake)
        o.put("deviceModel", deviceModel)
        deviceType?.takeIf { it.isNotBlank() }?.let { o.put("deviceType", it) }
        deviceLanguage?.takeIf { it.isNotBlank() }?.let { o.put("deviceLanguage", it) }
        deviceUA?.takeIf { it.isNotBlank() }?.let { o.put("deviceUA", it) }
        deviceScreenW?.let { o.put("deviceScreenW", it) }
        deviceScreenH?.let { o.put("deviceScreenH", it) }
        devicePPI?.let { o.put("devicePPI", it) }
        screenScale?.let { o.put("screenScale", it) }
        deviceConnectionType?.let { o.put("deviceConnectionType", it) }
        deviceCarrier?.takeIf { it.isNotBlank() }?.let { o.put("deviceCarrier", it) }
        isVirtualDevice?.let { o.put("isVirtualDevice", it) }
        androidApiLevel?.let { o.put("androidApiLevel", it) }
        deviceMemoryClassMb?.let { o.put("deviceMemoryClassMb", it) }
        isLowRamDevice?.let { o.put("isLowRamDevice", it) }
        deviceTotalMemGb?.let { o.put("deviceTotalMemGb", it) }
        androidWebViewVersion?.takeIf { it.isNotBlank() }?.let { o.put("androidWebViewVersion", it) }
        geoUtcoffset?.let { o.put("geoUtcoffset", it) }
        appUptimeMs?.let { o.put("appUptimeMs", it) }
        appUptimeWallMs?.let { o.put("appUptimeWallMs", it) }
        // The flag is written only when true. The reason is checked only inside this branch, so a
        // reason given with dnsFiltered false is dropped.
        if (dnsFiltered) {
            o.put("dnsFiltered", true)
            dnsFilteredReason?.takeIf { it.isNotBlank() }?.let { o.put("dnsFilteredReason", it) }
        }
        appInForeground?.let { o.put("appInForeground", it) }
        return o
    }

    /**
     * The no-argument JSONObject.toString produces compact text with no indentation.
     */
    fun toJsonString(): String = toJson().toString()
}
