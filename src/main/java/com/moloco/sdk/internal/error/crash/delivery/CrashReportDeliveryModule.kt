/*
 * Wires the crash report delivery pieces together from an Android context. The scheduler puts
 * delivery work on WorkManager, and the sender reads stored reports and posts them over HTTP. Both
 * factories are kept in mutable properties, and the upload worker calls them on each run, so it
 * always gets whichever builder is currently set. Each factory call builds a new repository over
 * the crash report database and new wrappers around it.
 */
package com.moloco.sdk.internal.error.crash.delivery

import android.content.Context
import com.moloco.sdk.acm.recorder.MetricsRecorder
import com.moloco.sdk.internal.android_context.AndroidContextHolder
import com.moloco.sdk.internal.error.crash.CrashReportingMetrics
import com.moloco.sdk.internal.error.crash.data.CrashReportDataSource
import com.moloco.sdk.internal.error.crash.data.CrashReportRepositoryImpl
import com.moloco.sdk.internal.error.crash.data.local.CrashReportDb
import com.moloco.sdk.internal.error.crash.data.local.LocalCrashDataSourceImpl
import com.moloco.sdk.internal.error.crash.data.network.CrashReportNetworkDataSource
import com.moloco.sdk.internal.error.crash.data.network.SentryDsn
import com.moloco.sdk.internal.services.NetworkMonitor
import com.moloco.sdk.service_locator.ServiceLocator
import com.moloco.sdk.xenoss.sdkdevkit.android.persistenttransport.WorkManagerTransport
import io.ktor.client.HttpClient

/**
 * Builds the crash report delivery components: the WorkManager scheduler and the sender used by
 * [CrashReportUploadWorker]. Both factories are replaceable.
 */
internal object CrashReportDeliveryModule {

    /**
     * Called by CrashReportUploadWorker on every run that passes the delivery flag check, so
     * assigning a new function changes which service handles later runs.
     */
    internal var workerFactory: (Context) -> CrashDeliveryService = ::createWorker
    /**
     * Called by the worker only when a Retry outcome carries a not-before time in the future, so
     * it can enqueue the remaining delay.
     */
    internal var schedulerFactory: (Context) -> CrashReportQueue = ::createScheduler

    fun createScheduler(context: Context): CrashReportQueue = CrashReportDeliveryScheduler(
        persistentWorker = WorkManagerTransport(context),
        repository = createRepository(context),
    )

    /**
     * The network availability check, the metrics outcome listener and the app version are passed
     * as function references or lambdas, and the app version is only read when the sender invokes
     * it. The tunables and the HTTP client are looked up once, while the sender is being built.
     */
    fun createWorker(context: Context): CrashDeliveryService = CrashReportSender(
        repository = createRepository(context),
        networkDataSource =
            CrashReportNetworkDataSource(
                httpClient = resolveService(context),
                authHeader = SentryDsn.parse("")?.authHeader,
            ),
        currentAppVersionProvider = { resolveAppVersion(context) },
        isNetworkAvailable = NetworkMonitor(context)::isNetworkAvailable,
        tunables = ServiceLocator.Services.tunables(),
        outcomeListener = CrashReportingMetrics(MetricsRecorder.instance)::recordDeliveryOutcome,
    )

    /**
     * A null versionName becomes an empty string; anything getPackageInfo throws is not caught
     * here and goes to whoever calls the provider.
     */
    fun resolveAppVersion(context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()

    /**
     * The second lookup is not guarded, so if it fails again the exception leaves createWorker. In
     * the worker, that ends in its catch-all, which gives a retry or, once the attempt limit is
     * reached, a failure.
     */
    fun resolveService(context: Context): HttpClient {
        // The service locator may need the application context first; provide it and try again.
        return try {
            ServiceLocator.Services.httpClient()
        } catch (t: Throwable) {
            AndroidContextHolder.set(context.applicationContext)
            ServiceLocator.Services.httpClient()
        }
    }

    /**
     * The scheduler and the sender each get their own repository from this function, and both are
     * built on the DAO that CrashReportDb.getDatabase returns for the given context.
     */
    fun createRepository(context: Context): CrashReportDataSource = CrashReportRepositoryImpl(
        localDataSource =
            LocalCrashDataSourceImpl(
                dao = CrashReportDb.getDatabase(context).getDao(),
            ),
        tunables = ServiceLocator.Services.tunables(),
    )
}
