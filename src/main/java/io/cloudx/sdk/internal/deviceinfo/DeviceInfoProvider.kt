/*
 * Assembles a DeviceInfo on first request from build data, resources, default locale and carrier
 * data, then returns that same object on every later call. Carrier fields come from
 * MobileCarrierProvider, preferring values it has already persisted.
 */
package io.cloudx.sdk.internal.deviceinfo

import android.content.Context
import io.cloudx.sdk.CloudXResources
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.buildinfo.BuildInfoProvider
import io.cloudx.sdk.internal.util.ContextSingleton
import java.util.Locale

internal class DeviceInfoProvider(
    private val appContext: Context,
    private val buildInfo: BuildInfoProvider,
    private val carrierProvider: MobileCarrierProvider = MobileCarrierProvider.instance(appContext)
) {

    private val logger = CXLogger.forComponent("DeviceInfoProvider")

    /**
     * Built once, so later locale or carrier changes are not reflected; when nothing is persisted,
     * the first access runs resolveAndPersist on the calling thread.
     */
    private val builtDeviceInfo: DeviceInfo by lazy {
        // Use cached values if they exist, otherwise resolve synchronously
        val persisted = carrierProvider.persistedOrNull() ?: carrierProvider.resolveAndPersist()

        DeviceInfo(
            manufacturer = buildInfo.manufacturer,
            model = buildInfo.model,
            hwVersion = buildInfo.hardware,
            isTablet = appContext.resources.getBoolean(CloudXResources.bool.isTablet),
            os = "android",
            osVersion = buildInfo.versionRelease,
            apiLevel = buildInfo.sdkInt,
            language = Locale.getDefault().toLanguageTag(),
            mobileCarrier = persisted.carrier,
            mccmnc = persisted.mccmnc,
            density = appContext.resources.displayMetrics.density
        )
    }

    fun getDeviceInfo(): DeviceInfo = builtDeviceInfo

    companion object {
        /**
         * Default wiring creates a new BuildInfoProvider and lets the carrier provider default to
         * MobileCarrierProvider.instance.
         */
        private val singleton = ContextSingleton { DeviceInfoProvider(it, BuildInfoProvider()) }
        fun instance(context: Context): DeviceInfoProvider = singleton.get(context)
    }
}
