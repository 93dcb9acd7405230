/*
 * Assembles the data for an initialization call: a map of request headers and a JSON body
 * describing the app, device, screen, connection, advertising ID and user location. Both methods
 * read app info from the same provider. The body also queries the device, screen, advertising ID,
 * user agent and connection providers on every call, and nothing is cached between calls. Each
 * provider defaults to the instance its `instance(context)` returns, and any of them can be passed
 * in instead.
 */
package io.cloudx.sdk.internal.nefta

import android.content.Context
import io.cloudx.sdk.internal.advertisingid.AdvertisingIdProvider
import io.cloudx.sdk.internal.appinfo.AppInfoProvider
import io.cloudx.sdk.internal.connectioninfo.ConnectionInfoProvider
import io.cloudx.sdk.internal.connectioninfo.toOrtbConnectionType
import io.cloudx.sdk.internal.deviceinfo.DeviceInfoProvider
import io.cloudx.sdk.internal.deviceinfo.toOrtbDeviceType
import io.cloudx.sdk.internal.httpclient.UserAgentProvider
import io.cloudx.sdk.internal.screen.ScreenInfoProvider
import io.cloudx.sdk.internal.util.toInt
import org.json.JSONObject
import java.util.Date
import java.util.TimeZone

/**
 * When `country` is null it leaves the user_geo object with only the UTC offset, and `sdkVersion`
 * is sent both in headers and in the init body.
 */
internal class CXNeftaRequestProvider(
    context: Context,
    private val country: String? = null,
    private val sdkVersion: String = "4.13.0",
    private val appInfoProvider: AppInfoProvider = AppInfoProvider.instance(context),
    private val deviceInfoProvider: DeviceInfoProvider = DeviceInfoProvider.instance(context),
    private val screenInfoProvider: ScreenInfoProvider = ScreenInfoProvider.instance(context),
    private val connectionInfoProvider: ConnectionInfoProvider = ConnectionInfoProvider.instance(context),
    private val userAgentProvider: UserAgentProvider = UserAgentProvider.instance(context),
    private val advertisingIdProvider: AdvertisingIdProvider = AdvertisingIdProvider.instance(context),
) {

    /**
     * The caller must pass the same nuid here and to buildInitRequest so the headers and body
     * identify the same user.
     */
    suspend fun buildHeaders(nuid: String): Map<String, String> {
        val appInfo = appInfoProvider.getAppInfo()

        return mapOf(
            "nefta-sdk-version" to sdkVersion,
            "nefta-sdk-platform" to "android",
            "nefta-sdk-bundle" to appInfo.packageName,
            "nefta-sdk-app-version" to appInfo.appVersion,
            "nefta-sdk-nuid" to nuid
        )
    }

    suspend fun buildInitRequest(nuid: String, sessionId: Int): JSONObject {
        val appInfo = appInfoProvider.getAppInfo()
        val deviceInfo = deviceInfoProvider.getDeviceInfo()
        val screenInfo = screenInfoProvider.getScreenInfo()
        val advertisingId = advertisingIdProvider.getAdvertisingId()
        // A missing advertising ID counts as false, so the flag is set only when an ID was
        // obtained and limit-ad-tracking is on.
        val dnt = (advertisingId?.isLimitAdTrackingEnabled == true).toInt()

        return JSONObject().apply {
            put("nuid", nuid)
            put("session_id", sessionId)
            put("app_bundle", appInfo.packageName)
            put("app_platform", "android")
            put("app_version", appInfo.appVersion)
            put("sdk_version", sdkVersion)
            put("device", JSONObject().apply {
                put("dnt", dnt)
                // lmt always carries the same value as dnt.
                put("lmt", dnt)
                put("ua", userAgentProvider.userAgentOrFallback())
                put("devicetype", deviceInfo.toOrtbDeviceType())
                put("make", deviceInfo.manufacturer)
                put("model", deviceInfo.model)
                put("os", deviceInfo.os)
                put("osv", deviceInfo.osVersion)
                put("hwv", deviceInfo.hwVersion)
                put("h", screenInfo.heightPx)
                put("w", screenInfo.widthPx)
                put("ppi", screenInfo.densityDpi)
                put("pxratio", screenInfo.density)
                put("langb", deviceInfo.language)
                put("carrier", deviceInfo.mobileCarrier)
                // mccmnc is omitted entirely when empty rather than sent as an empty string.
                if (deviceInfo.mccmnc.isNotEmpty()) {
                    put("mccmnc", deviceInfo.mccmnc)
                }
                // When connection info is null, the safe call passes a null type on to the
                // conversion.
                put("connectiontype", connectionInfoProvider.getConnectionInfo()?.type.toOrtbConnectionType())
                // With a null value, org.json's put removes the key, so ifa is absent when no
                // advertising ID was obtained.
                put("ifa", advertisingId?.advertisingId)
            })
            put("user_geo", JSONObject().apply {
                country?.let {
                    // A blank country such as "  " is skipped just like null.
                    if (it.isNotBlank()) {
                        put("country", it)
                    }
                }
                // The offset is taken at the current instant, so daylight saving is included, and
                // it is converted from milliseconds to minutes; for example, UTC+5:30 gives
                // 19800000 / 60000 = 330.
                put("utcoffset", TimeZone.getDefault().getOffset(Date().time) / 60000)
            })
        }
    }
}
