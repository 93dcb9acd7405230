// Stand-in for the Moloco SDK's crash reporter: builds a report from a throwable, stores it and
// hands it to the delivery scheduler; sendCrashReports delivers what is pending.
package com.moloco.sdk.internal.error.crash

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.PowerManager
import android.os.Process
import android.provider.Settings
import com.moloco.sdk.acm.recorder.MetricsRecorder
import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.internal.configs.ReportingConfig
import com.moloco.sdk.internal.error.crash.data.CrashReportDataSource
import com.moloco.sdk.internal.error.crash.delivery.CrashReportDeliveryModule
import com.moloco.sdk.internal.error.crash.delivery.CrashReportPreferences
import com.moloco.sdk.internal.error.crash.model.CrashMetadata
import com.moloco.sdk.internal.services.config.ConfigStore2
import com.moloco.sdk.service_locator.ServiceLocator
import java.io.File
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

class CrashReporterImpl internal constructor(
    private val context: Context,
    private val configStore: ConfigStore2,
    private val factory: CrashReportFactory,
    private val repository: CrashReportDataSource,
    private val sessionId: String = UUID.randomUUID().toString(),
    private val nowMillis: () -> Long = System::currentTimeMillis,
) : CrashReporter {

    constructor(context: Context, configStore: ConfigStore2) : this(
        context,
        configStore,
        CrashReportFactory2(ServiceLocator.Services.tunables()),
        CrashReportDeliveryModule.createRepository(context),
    )

    private val metrics = CrashReportingMetrics(MetricsRecorder.instance)

    override fun recordCrash(throwable: Throwable) {
        if (!configStore.isCrashCollectionEnabled()) return
        metrics.recordCrashDetected()
        val now = nowMillis()
        val metadata = metadata(context, sessionId)
        val report = factory.createReport(throwable, Thread.currentThread(), metadata, now)
        val rowId = repository.insertReport(report, metadata.appVersion, configStore.getCrashConfig().endpoint, now)
        if (rowId == null) {
            metrics.recordInternalError("insert")
            return
        }
        MolocoLogger.info(TAG, "Stored crash report ${report.eventId} as row $rowId")
        CrashReportPreferences.setDeliveryEnabled(context, configStore.isCrashReportingAllowed())
        CrashReportDeliveryModule.schedulerFactory(context).enqueue(rowId, report.eventId, 0L)
    }

    override suspend fun sendCrashReports(config: ReportingConfig) {
        CrashReportPreferences.setDeliveryEnabled(context, config.reportingAllowed)
        if (!config.reportingAllowed) return
        CrashReportDeliveryModule.workerFactory(context).deliver(DIRECT)
    }

    companion object {
        private const val TAG = "CrashReporter"
        private const val DIRECT = "direct"

        /** The app, device and session facts that go with a report. */
        fun metadata(context: Context, sessionId: String): CrashMetadata {
            val pkg = context.packageManager.getPackageInfo(context.packageName, 0)
            val memory = ActivityManager.MemoryInfo().also {
                (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(it)
            }
            return CrashMetadata(
                sessionId = sessionId,
                bundleId = context.packageName,
                appName = context.applicationInfo.loadLabel(context.packageManager).toString(),
                appVersion = pkg.versionName.orEmpty(),
                appBuild = pkg.longVersionCode.toString(),
                appFlavor = context.packageName,
                manufacturer = Build.MANUFACTURER.orEmpty(),
                model = Build.MODEL.orEmpty(),
                architecture = Build.SUPPORTED_ABIS.firstOrNull().orEmpty(),
                brand = Build.BRAND.orEmpty(),
                cpuCount = Runtime.getRuntime().availableProcessors(),
                memoryMb = memory.totalMem / (1024 * 1024),
                isRooted = File("/system/xbin/su").exists() || File("/system/bin/su").exists(),
                osVersion = Build.VERSION.RELEASE.orEmpty(),
                deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty(),
                apiLevel = Build.VERSION.SDK_INT,
                locale = TimeZone.getDefault().id,
                regionFormat = Locale.getDefault().toLanguageTag(),
                lowPowerModeEnabled = (context.getSystemService(Context.POWER_SERVICE) as PowerManager).isPowerSaveMode,
                pid = Process.myPid(),
            )
        }
    }
}
