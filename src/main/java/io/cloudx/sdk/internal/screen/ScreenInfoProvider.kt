/*
 * Reports the device screen size in pixels and dp, plus its density, computed once per instance
 * and then cached. getScreenInfo reads a lazy value that picks the window-metrics path or the
 * display-metrics path from buildInfo. Both paths fill ScreenInfo the same way, converting pixels
 * to dp with the density they read.
 */
package io.cloudx.sdk.internal.screen

import android.content.Context
import android.os.Build
import android.util.DisplayMetrics
import android.view.WindowManager
import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat
import io.cloudx.sdk.internal.buildinfo.BuildInfoProvider
import io.cloudx.sdk.internal.util.ContextSingleton
import io.cloudx.sdk.internal.util.pxToDp

internal class ScreenInfoProvider(
    private val context: Context,
    private val buildInfo: BuildInfoProvider,
) {
    /**
     * The first call triggers the computation; later calls return the same object, so later size
     * changes such as rotation are not reflected.
     */
    fun getScreenInfo(): ScreenInfo = builtScreenInfo

    companion object {
        /**
         * Builds the provider with a fresh BuildInfoProvider when the singleton needs one.
         */
        private val singleton = ContextSingleton { context -> ScreenInfoProvider(context, BuildInfoProvider()) }

        fun instance(context: Context): ScreenInfoProvider = singleton.get(context)
    }

    private fun computeScreenInfo(): ScreenInfo {
        // Throws if no WindowManager is returned.
        val windowManager = ContextCompat.getSystemService(context, WindowManager::class.java)!!
        return if (buildInfo.isAtLeastR()) {
            getScreenInfoModernApi(windowManager, context)
        } else {
            getScreenInfoLegacyApi(windowManager)
        }
    }

    private fun getScreenInfoLegacyApi(windowManager: WindowManager): ScreenInfo {
        @Suppress("DEPRECATION") val metrics = DisplayMetrics()
        // When there is no default display, the resources' display metrics are copied instead of
        // the real display size.
        if (windowManager.defaultDisplay != null) {
            @Suppress("DEPRECATION") windowManager.defaultDisplay.getRealMetrics(metrics)
        } else {
            metrics.setTo(context.resources.displayMetrics)
        }

        return ScreenInfo(
            widthPx = metrics.widthPixels,
            heightPx = metrics.heightPixels,
            widthDp = pxToDp(px = metrics.widthPixels, density = metrics.density),
            heightDp = pxToDp(px = metrics.heightPixels, density = metrics.density),
            densityDpi = metrics.densityDpi,
            density = metrics.density
        )
    }

    @RequiresApi(Build.VERSION_CODES.R)
    private fun getScreenInfoModernApi(windowManager: WindowManager, context: Context): ScreenInfo {
        // The bounds of the largest possible window give the pixel size, while density comes from
        // resources.
        val metrics = windowManager.maximumWindowMetrics
        val rect = metrics.bounds
        val resources = context.resources
        val densityDpi = resources.displayMetrics.densityDpi
        val density = resources.displayMetrics.density
        return ScreenInfo(
            widthPx = rect.width(),
            heightPx = rect.height(),
            widthDp = pxToDp(px = rect.width(), density = density),
            heightDp = pxToDp(px = rect.height(), density = density),
            densityDpi = densityDpi,
            density = density
        )
    }

    /**
     * Kotlin's default lazy is synchronized, so concurrent first calls compute only once.
     */
    private val builtScreenInfo: ScreenInfo by lazy { computeScreenInfo() }
}
