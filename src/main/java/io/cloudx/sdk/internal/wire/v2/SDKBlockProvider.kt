package io.cloudx.sdk.internal.wire.v2

import android.content.Context
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.appinfo.AppInfoProvider
import io.cloudx.sdk.internal.appinfo.InstallSourceProvider
import io.cloudx.sdk.internal.buildinfo.VirtualDeviceDetector
import io.cloudx.sdk.internal.common.service.AppInForegroundState
import io.cloudx.sdk.internal.common.service.AppUptime
import io.cloudx.sdk.internal.connectioninfo.ConnectionInfoProvider
import io.cloudx.sdk.internal.connectioninfo.toOrtbConnectionType
import io.cloudx.sdk.internal.deviceinfo.DeviceInfoProvider
import io.cloudx.sdk.internal.deviceinfo.DeviceMemoryInfoProvider
import io.cloudx.sdk.internal.httpclient.DnsFilteredReason
import io.cloudx.sdk.internal.httpclient.DnsFilteredState
import io.cloudx.sdk.internal.httpclient.UserAgentProvider
import io.cloudx.sdk.internal.httpclient.WebViewInfoProvider
import io.cloudx.sdk.internal.screen.ScreenInfoProvider
import java.util.Date
import java.util.TimeZone

/**
 * Builds the v2 `sdk` block ([SDKBlock]). Process-stable fields are built once
 * and reused on subsequent calls; per-request (dynamic) fields are re-read on
 * every call.
 *   - static: app bundle/version/build number/distribution, device
 *     os/osVersion/make/model/type/language/carrier/`isVirtualDevice`/
 *     `apiLevel`/memory class/low-RAM flag, screen w/h/ppi/scale.
 *   - dynamic (re-read per call): user agent, connection type, total memory,
 *     WebView version, UTC offset, app uptime (monotonic and wall clock),
 *     DNS-filtered state and app-in-foreground state.
 *
 * The signal readers are taken as injected lambdas with production defaults
 * so they can be replaced.
 */
internal class SDKBlockProvider(
    private val context: Context,
    private val sdkVersion: String = "4.13.0",
    private val pluginVersion: String? = null,
    private val appInfoProvider: AppInfoProvider = AppInfoProvider.instance(context),
    private val deviceInfoProvider: DeviceInfoProvider = DeviceInfoProvider.instance(context),
    private val screenInfoProvider: ScreenInfoProvider = ScreenInfoProvider.instance(context),
    private val connectionInfoProvider: ConnectionInfoProvider = ConnectionInfoProvider.instance(context),
    private val userAgentProvider: UserAgentProvider = UserAgentProvider.instance(context),
    private val webViewInfoProvider: WebViewInfoProvider = WebViewInfoProvider.instance(context),
    private val installSourceProvider: InstallSourceProvider = InstallSourceProvider.instance(context),
    // Signal readers, injected so they can be overridden; the defaults read
    // the production sources.
    private val isVirtualDevice: @JvmSuppressWildcards () -> Boolean = VirtualDeviceDetector::isVirtualDevice,
    private val deviceMemoryClassMb: @JvmSuppressWildcards () -> Int? = { DeviceMemoryInfoProvider.instance(context).memoryClassMb },
    private val isLowRamDevice: @JvmSuppressWildcards () -> Boolean? = { DeviceMemoryInfoProvider.instance(context).isLowRamDevice },
    private val deviceTotalMemGb: @JvmSuppressWildcards () -> Int? = { DeviceMemoryInfoProvider.instance(context).totalMemGbOrNull() },
    private val utcOffsetMinutes: @JvmSuppressWildcards () -> Int = { TimeZone.getDefault().getOffset(Date().time) / 60_000 },
    private val appUptimeMs: @JvmSuppressWildcards () -> Long = AppUptime::millis,
    private val appUptimeWallMs: @JvmSuppressWildcards () -> Long = AppUptime::wallMillis,
    private val dnsFilteredReason: () -> DnsFilteredReason? = DnsFilteredState.shared::reason,
    private val appInForeground: @JvmSuppressWildcards () -> Boolean? = AppInForegroundState::isInForeground,
) {

    // Logger shared by every instance; it is used only for failed signal reads.
    private companion object {
        private val logger = CXLogger.forComponent("SDKBlockProvider")
    }

    /**
     * Memoized process-stable fields. Concurrent callers may both build it;
     * the snapshot is published through a single field write after all of its
     * values are computed.
     */
    @Volatile private var stable: Stable? = null

    /** Reads one signal-backed device field; a thrown exception is logged and
     *  turned into null. */
    private fun <T> safeReadSignal(name: String, reader: () -> T): T? = try {
        // Only Exception is caught, so an Error from a reader still propagates to the caller of
        // create.
        reader()
    } catch (e: Exception) {
        // The signal name is logged with the exception so a failing reader can be told apart from
        // the others, since each one just yields null.
        logger.w("Failed to read $name", e)
        // A null result is sent the same way as a reader that returns null on its own, so the
        // block is still built when one memory signal fails.
        null
    }

    /**
     * Collects the process-stable fields from the app, device and screen
     * providers.
     */
    private suspend fun buildStable(): Stable {
        // An exception from any of these providers escapes buildStable, leaves the snapshot unset
        // and fails this create call; the next call tries again from scratch.
        val appInfo = appInfoProvider.getAppInfo()
        val deviceInfo = deviceInfoProvider.getDeviceInfo()
        val screenInfo = screenInfoProvider.getScreenInfo()
        // Only the two memory signals go through safeReadSignal here; isVirtualDevice is called
        // directly, so an exception from it fails the whole build.
        return Stable(
            appBundle = appInfo.packageName,
            appVersion = appInfo.appVersion,
            // Blank version code is sent as null.
            appBuildNumber = appInfo.versionCode?.takeIf { it.isNotBlank() },
            appDistribution = installSourceProvider.getInstallerPackage(),
            deviceOS = deviceInfo.os,
            osVersion = deviceInfo.osVersion,
            deviceMake = deviceInfo.manufacturer,
            deviceModel = deviceInfo.model,
            deviceType = if (deviceInfo.isTablet) "tablet" else "phone",
            deviceLanguage = deviceInfo.language,
            deviceScreenW = screenInfo.widthPx,
            deviceScreenH = screenInfo.heightPx,
            devicePPI = screenInfo.densityDpi,
            screenScale = screenInfo.density.toDouble(),
            // Blank carrier is sent as null.
            deviceCarrier = deviceInfo.mobileCarrier.ifBlank { null },
            isVirtualDevice = isVirtualDevice(),
            androidApiLevel = deviceInfo.apiLevel,
            deviceMemoryClassMb = safeReadSignal("deviceMemoryClassMb", deviceMemoryClassMb),
            isLowRamDevice = safeReadSignal("isLowRamDevice", isLowRamDevice),
        )
    }

    // Builds one block per request: static fields come from the snapshot taken on the first
    // successful build, while user agent, connection, total memory, WebView, UTC offset, uptimes,
    // DNS and foreground state are read anew on every call.
    suspend fun create(): SDKBlock {
        // The check and the store are not atomic, so two first callers may each build a snapshot
        // and the last write wins; the fields are process-stable, so either copy gives the same
        // block, and no lock is held across the suspending provider calls.
        val stable = stable ?: buildStable().also { stable = it }

        // Read once so the flag and the code below always agree; a second call to the reader could
        // see the state change between them.
        val dnsReason = dnsFilteredReason()
        return SDKBlock(
            // static — sourced from the memoized snapshot
            appBundle = stable.appBundle,
            appVersion = stable.appVersion,
            appBuildNumber = stable.appBuildNumber,
            appDistribution = stable.appDistribution,
            sdkVersion = sdkVersion,
            pluginVersion = pluginVersion,
            deviceOS = stable.deviceOS,
            osVersion = stable.osVersion,
            deviceMake = stable.deviceMake,
            deviceModel = stable.deviceModel,
            deviceType = stable.deviceType,
            deviceLanguage = stable.deviceLanguage,
            // dynamic — re-read per request
            deviceUA = userAgentProvider.userAgentOrNull(),
            deviceScreenW = stable.deviceScreenW,
            deviceScreenH = stable.deviceScreenH,
            devicePPI = stable.devicePPI,
            screenScale = stable.screenScale,
            deviceConnectionType = connectionInfoProvider.getConnectionInfo()?.type.toOrtbConnectionType(),
            deviceCarrier = stable.deviceCarrier,
            isVirtualDevice = stable.isVirtualDevice,
            androidApiLevel = stable.androidApiLevel,
            deviceMemoryClassMb = stable.deviceMemoryClassMb,
            isLowRamDevice = stable.isLowRamDevice,
            deviceTotalMemGb = safeReadSignal("deviceTotalMemGb", deviceTotalMemGb),
            androidWebViewVersion = webViewInfoProvider.versionOrNull(),
            geoUtcoffset = utcOffsetMinutes(),
            appUptimeMs = appUptimeMs(),
            appUptimeWallMs = appUptimeWallMs(),
            dnsFiltered = dnsReason != null,
            dnsFilteredReason = dnsReason?.wire,
            appInForeground = appInForeground(),
        )
    }

    // Holds only values that cannot change while the process lives; a field that can change, such
    // as total memory or connection type, belongs in create instead, or it would stay frozen at
    // its first value.
    private class Stable(
        val appBundle: String,
        val appVersion: String,
        val appBuildNumber: String?,
        val appDistribution: String?,
        val deviceOS: String,
        val osVersion: String,
        val deviceMake: String,
        val deviceModel: String,
        val deviceType: String,
        val deviceLanguage: String,
        val deviceScreenW: Int,
        val deviceScreenH: Int,
        val devicePPI: Int,
        val screenScale: Double,
        val deviceCarrier: String?,
        val isVirtualDevice: Boolean,
        val androidApiLevel: Int,
        val deviceMemoryClassMb: Int?,
        val isLowRamDevice: Boolean?,
    )
}
