package io.cloudx.sdk.internal.appinfo

import android.content.Context
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.buildinfo.BuildInfoProvider
import io.cloudx.sdk.internal.state.DeviceIdStore
import io.cloudx.sdk.internal.util.ContextSingleton
import io.cloudx.sdk.internal.util.withIOContext
import java.util.concurrent.CancellationException

/**
 * Provides and persists the installer package name of the current application.
 *
 * On Android 11+ the name comes from [android.content.pm.PackageManager.getInstallSourceInfo],
 * on older versions from [android.content.pm.PackageManager.getInstallerPackageName].
 * A blank or missing installer is reported as `null`.
 *
 * The result is cached in memory for the session and persisted in [DeviceIdStore].
 *
 * @param appContext Application context for PackageManager and DeviceIdStore access
 */
internal class InstallSourceProvider(
    private val appContext: Context,
    private val buildInfo: BuildInfoProvider,
    private val store: DeviceIdStore = DeviceIdStore.instance(appContext)
) {

    private val logger: CloudXLogger = CXLogger.forComponent("InstallSourceProvider")

    @Volatile
    private var cachedInstallerPackage: String? = null

    @Volatile
    private var fetched = false

    companion object {
        private const val KEY_INSTALLER = "installer_package"

        private val singleton = ContextSingleton { InstallSourceProvider(it, BuildInfoProvider()) }
        fun instance(context: Context): InstallSourceProvider = singleton.get(context)
    }

    private fun resolveInstallerPackage(): String? {
        val pm = appContext.packageManager
        val pkg = appContext.packageName
        val installer = if (buildInfo.isAtLeastR())
            pm.getInstallSourceInfo(pkg).installingPackageName
        else @Suppress("DEPRECATION") pm.getInstallerPackageName(pkg)
        // An empty or whitespace-only installer name is reported as null.
        return installer?.takeIf { it.isNotBlank() }
    }

    /**
     * Retrieves the installer package name (suspending, main-safe).
     */
    suspend fun getInstallerPackage(): String? {
        // Once fetched is set, the cached value is returned even when it is null, so a missing
        // installer is not looked up again this session.
        if (fetched) return cachedInstallerPackage
        return withIOContext {
            // A stored key wins over a fresh lookup, including a stored null, so the installer
            // resolved on first run keeps being reported.
            if (store.contains(KEY_INSTALLER)) {
                store.getString(KEY_INSTALLER).also {
                    cachedInstallerPackage = it
                    fetched = true
                }
            } else {
                val result = try {
                    Result.success(resolveInstallerPackage())
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    logger.w("Failed to resolve installer package", e)
                    Result.failure(e)
                }
                // A failed lookup still marks fetched, so the session reports null without
                // retrying, but nothing is written, and the next process start tries again.
                cachedInstallerPackage = result.getOrNull()
                fetched = true
                // Only a successful lookup is persisted
                if (result.isSuccess) {
                    store.putString(
                        KEY_INSTALLER, result.getOrNull()
                    )
                }
                result.getOrNull()
            }
        }
    }
}
