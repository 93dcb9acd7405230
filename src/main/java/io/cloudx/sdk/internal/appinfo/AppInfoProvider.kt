package io.cloudx.sdk.internal.appinfo

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.internal.util.ContextSingleton

/** The host app's package and version, as sent with the SDK's requests. */
internal data class AppInfo(
    val packageName: String,
    val appVersion: String,
    val versionCode: String?,
)

/** Reads the host app's [AppInfo] once and keeps it. */
internal class AppInfoProvider(private val appContext: Context) {

    @Volatile
    private var cached: AppInfo? = null

    fun getAppInfo(): AppInfo = cached ?: read().also { cached = it }

    fun warmUp() {
        getAppInfo()
    }

    /** The package name requests carry: the debug override when one is set, else the app's own. */
    fun effectivePackageName(): String =
        CXDebugConfig.packageNameOverride?.takeIf { it.isNotBlank() } ?: appContext.packageName

    private fun read(): AppInfo {
        val info = try {
            appContext.packageManager.getPackageInfo(appContext.packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
        val versionCode = info?.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) it.longVersionCode.toString()
            else @Suppress("DEPRECATION") it.versionCode.toString()
        }
        return AppInfo(
            packageName = effectivePackageName(),
            appVersion = info?.versionName.orEmpty(),
            versionCode = versionCode,
        )
    }

    companion object {
        private val singleton = ContextSingleton { AppInfoProvider(it) }
        fun instance(context: Context): AppInfoProvider = singleton[context]
    }
}
